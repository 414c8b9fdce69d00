// Stand-in for Crashlytics (crash reporting kit): does nothing.
package com.crashlytics.android

/**
 * Has no members, unlike Crashlytics, so nothing is ever reported.
 */
class Crashlytics

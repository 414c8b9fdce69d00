// Stand-in for Realm's Android library (io.realm): case handling of string conditions.
package io.realm

enum class Case { SENSITIVE, INSENSITIVE }

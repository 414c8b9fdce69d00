/*
 * Empty singleton object; it declares no members or state.
 */
package com.meltaren.api

object RealmManager

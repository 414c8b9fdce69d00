/*
 * Content kind that selects each browse page and the Show All card size.
 */
package com.meltaren.tv.main

enum class Type {
    LIVE,
    MOVIES,
    SERIES
}

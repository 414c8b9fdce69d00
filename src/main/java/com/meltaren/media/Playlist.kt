/*
 * Declares the Playlist singleton object, which holds no members.
 */
package com.meltaren.media

object Playlist {
}

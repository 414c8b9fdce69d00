/*
 * Read-only view of a guide channel: image URL, name and numeric id.
 */
package com.meltaren.epg.domain

interface EPGChannel {
    val imageURL: String
    val channelName: String
    val channelID: Int
}

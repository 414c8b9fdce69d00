/*
 * Read-only view of a guide programme: ids, title, URL, time span.
 */
package com.meltaren.epg.domain

interface EPGEvent {
    val programId: Long
    val programTitle: String
    val programUrl: String
    val startTime: Long
    val endTime: Long
    val isCurrent: Boolean
}

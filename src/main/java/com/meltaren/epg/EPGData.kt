package com.meltaren.epg

import com.meltaren.data.Epg
import com.meltaren.data.Stream

/**
 * Interface that needs to be implemented by a class that provides EPG data to the EPG view.
 *
 */
interface EPGData {
    /**
     * Gets the channel that belongs to the given position.
     *
     * @param position The position to get the channel for, 0-based.
     * @return The channel for the position. Must be unique!
     */
    fun getChannel(position: Int): Stream?

    /**
     * Gets the number of channels in the underlying data set.
     *
     * @return The number of channels.
     */
    val channelCount: Int

    /**
     * Gets the event for a given channel and a position.
     *
     * @param channelPosition The position of the channel in the channel list.
     * @param programPosition The position of the program in the channel's program list.
     * @return Returns a program or null if there is no data for that channel.
     */
    fun getEvent(channelPosition: Int, programPosition: Int): Epg?

    /**
     * Gets the events for a given channel.
     *
     * @param channelPosition The position of the channel for which the events should be returned.
     * @return Returns a list of programs or null if there is no data for that channel.
     */
    fun getEvents(channelPosition: Int): List<Epg?>?

    fun getEvents(channel: Stream): List<Epg?>

    /**
     * Reports whether any EPG data is present, separately from channelCount and the nullable
     * per-channel event lists, so callers can check before querying channels or events.
     */
    fun hasData():Boolean
}

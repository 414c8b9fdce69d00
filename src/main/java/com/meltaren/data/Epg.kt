/*
 * Realm-stored programme-guide entry, keyed by id, that Gson fills from JSON and that can link to
 * a Stream through channel. It carries start and end both as display strings and as numeric
 * timestamps. Only the numeric timestamps drive the live checks against the system clock.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Epg(
    @SerializedName("id")
    @PrimaryKey open var id: String = "",
    @SerializedName("title")
    open var title: String? = "",
    @SerializedName("start")
    open var start: String = "",
    @SerializedName("end")
    open var end: String = "",
    @SerializedName("description")
    open var description: String = "",
    @SerializedName("channel_id")
    open var channelId: String? = "",
    @SerializedName("start_timestamp")
    open var startTimestamp: Long = 0,
    @SerializedName("stop_timestamp")
    open var stopTimestamp: Long = 0,
    var channel: Stream? = null
) : RealmObject() {

    /**
     * Both bounds are inclusive, and the timestamps are compared with epoch milliseconds.
     */
    fun isCurrent(): Boolean {
        val curTime = System.currentTimeMillis()
        return (startTimestamp <= curTime && stopTimestamp >= curTime)
    }

    /**
     * The result is not clamped. With start 1000, stop 5000 and a clock of 2000, it gives
     * 1000/4000 = 0.25, or 25. Before the start it goes negative, and after the stop it exceeds
     * 100.
     */
    fun getProgress(): Int {
        val duration = stopTimestamp - startTimestamp
        val diff = System.currentTimeMillis() - startTimestamp
        val percentageOfTime: Double = diff.toDouble() / duration.toDouble()
        return (percentageOfTime.toFloat() * 100).toInt()
    }

    override fun toString(): String {
        return "Start $start End $end StartTimeStamp $startTimestamp StopTimeStamp $stopTimestamp"
    }
}

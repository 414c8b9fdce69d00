/*
 * Connection details parsed from JSON by Gson and storable in Realm, with no primary key, so
 * repeated saves add separate rows.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class ServerInfo : RealmObject {
    @SerializedName("url")
    var url: String = ""
    @SerializedName("port")
    var port: Long = 0
    @SerializedName("rtmp_port")
    var rtmpPort: Long = 0
    @SerializedName("timezone")
    var timezone: String = ""
    @SerializedName("time_now")
    var timeNow: String = ""

    constructor()

    /**
     * Every argument has a default, so callers pass only the values they know.
     */
    constructor(
        url: String = "", port: Long = 0, rtmpPort: Long = 0,
        timezone: String = "", timeNow: String = ""
    ) {
        this.url = url
        this.port = port
        this.rtmpPort = rtmpPort
        this.timezone = timezone
        this.timeNow = timeNow
    }

    /**
     * For example, port 8080 with rtmpPort 0 prints "port 8080 rtmp 0".
     */
    override fun toString(): String {
        return "url $url port $port rtmp $rtmpPort timezone $timezone time_now $timeNow"

    }
}

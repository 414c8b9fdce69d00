/*
 * Holds one stream entry, read from JSON through Gson and stored in Realm under its stream id.
 * Guide entries are not stored here but reached back through Realm links. channelUrl joins this
 * record with server and account data to form the address a player opens.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class Stream() : RealmObject() {

    /**
     * Realm fills this with every Epg whose channel field points at this stream, so nothing writes
     * it.
     */
    @LinkingObjects("channel")
    val events: RealmResults<Epg>? = null

    @SerializedName("stream_id")
    @PrimaryKey
    var streamId: Int = 0

    @SerializedName("name")
    var name: String? = null

    @SerializedName("stream_type")
    var streamType: String = ""

    @SerializedName("stream_icon")
    var streamIcon: String? = ""

    @SerializedName("epg_channel_id")
    var epgChannelId: String? = null

    @SerializedName("added")
    var added: Long = 0

    @SerializedName("category_id")
    var categoryId: Long = 0

    @SerializedName("custom_sid")
    var customSid: String? = ""

    @SerializedName("tv_archive")
    var tvArchive: Int = 0

    @SerializedName("direct_source")
    var directSource: String? = ""

    @SerializedName("tv_archive_duration")
    var tvArchiveDuration: Int = 0

    @SerializedName("series_no")
    var seriesNo: Int? = 0

    @SerializedName("num")
    var num: Int = 0

    @SerializedName("container_extension")
    var containerExtension: String? = ""

    fun channelUrl(userInfo: UserInfo, serverInfo: ServerInfo): String {
        if (streamType == "live" || streamType == "created_live") {
            var url = "http://%s:%s/"+streamType+"/%s/%s/$streamId.%s"
            url = String.format(url, serverInfo.url, serverInfo.port, userInfo.username, userInfo.password, "ts")
            return url
        }

        var url = "http://%s:%s/"+streamType+"/%s/%s/$streamId.%s"
        url = String.format(url, serverInfo.url, serverInfo.port, userInfo.username, userInfo.password, containerExtension)
       return url
    }
}

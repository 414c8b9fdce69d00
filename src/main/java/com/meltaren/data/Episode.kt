/*
 * Holds one series episode as Gson maps it from JSON, with empty or zero defaults, and builds that
 * episode's stream address from the login's user and server details.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Episode(
    @SerializedName("id") var id: String = "",
    @SerializedName("title") var title: String = "",
    @SerializedName("container_extension") var containerExtension: String = "",
    @SerializedName("info") var info: VodInfo? = null,
    @SerializedName("custom_sid") var customSid: String = "",
    @SerializedName("added") var added: String = "",
    @SerializedName("season") var season: Int = 0,
    @SerializedName("direct_source") var directSource: String = ""
) : Serializable {

    fun channelUrl(userInfo: UserInfo, serverInfo: ServerInfo): String {
        return String.format(
            "http://%s:%s/series/%s/%s/" + id + ".%s",
            serverInfo.url, serverInfo.port, userInfo.username, userInfo.password,
            containerExtension
        )
    }
}

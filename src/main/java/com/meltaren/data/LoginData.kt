/*
 * Holds a login response's server and user details; each stays null if its JSON key is absent.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

class LoginData {
    @SerializedName("server_info")
    var serverInfo: ServerInfo? = null

    @SerializedName("user_info")
    var userInfo: UserInfo? = null

    override fun toString(): String {
        return "$userInfo,$serverInfo"
    }
}

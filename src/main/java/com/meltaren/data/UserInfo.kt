/*
 * Maps account fields from a login response through Gson and stores them in Realm.
 * Stream.channelUrl takes the username and password from it to build stream addresses.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class UserInfo(

    @SerializedName("username") var username: String = "",
    @SerializedName("password") var password: String = "",
    @SerializedName("message") var message: String = "",
    @SerializedName("auth") var auth: Int = 0,
    @SerializedName("status") var status: String = "",
    @SerializedName("exp_date") var expDate: Long = 0,
    @SerializedName("is_trial") var isTrial: Int = 0,
    @SerializedName("active_cons") var activeCons: Int = 0,
    @SerializedName("created_at") var createdAt: Long = 0,
    @SerializedName("max_connections") var maxConnections: Int = 0

) : RealmObject() {
    /**
     * Prints only username, password and auth, leaving the other fields out.
     */
    override fun toString(): String {
        return "username $username password $password auth $auth"
    }
}

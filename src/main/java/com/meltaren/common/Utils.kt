/*
 * Stores the user and server info as single Realm rows, and keeps the EPG timestamp and PIN in
 * SharedPreferences. Each save method deletes every row of its type and inserts the new object in
 * one transaction. The getters return detached copies, or a new empty object, so nothing managed
 * escapes after use closes the Realm. init must run first, otherwise preference writes silently do
 * nothing and reads return defaults.
 */
package com.meltaren.common

import android.content.Context
import android.content.SharedPreferences
import android.view.WindowManager
import com.meltaren.data.ServerInfo
import com.meltaren.data.UserInfo
import io.realm.Realm

object Utils {

    private var sharedPreferences: SharedPreferences? = null

    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences("whitaker.pref", Context.MODE_PRIVATE)
    }


    fun saveUserInfo(userInfo: UserInfo) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                r.delete(UserInfo::class.java)
                r.copyToRealm(userInfo)
            }
        }
    }


    fun getUserInfo(): UserInfo {
        Realm.getDefaultInstance().use { realm ->
            return realm.where(UserInfo::class.java)
                .findFirst()?.let { realm.copyFromRealm(it) }
                ?: UserInfo()
        }
    }


    fun saveServerInfo(serverInfo: ServerInfo) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                r.delete(ServerInfo::class.java)
                r.copyToRealm(serverInfo)
            }
        }

    }

    fun getServerInfo(): ServerInfo {
        Realm.getDefaultInstance().use { realm ->
            return realm.where(ServerInfo::class.java)
                .findFirst()?.let { realm.copyFromRealm(it) }
                ?: ServerInfo()
        }
    }


    fun saveEpgUpdateTime(update: Long) {
        // commit writes synchronously on the calling thread.
        sharedPreferences?.edit()
                ?.putLong("epg_update_time", update)
                ?.commit()
    }

    fun getUpdateTime(): Long {
        return sharedPreferences?.getLong("epg_update_time", 0)
                ?: 0
    }


    fun activatePin(pin: String) {
        sharedPreferences?.edit()?.putString("pin", pin)?.commit()
    }

    fun deactivatePin() {
        sharedPreferences?.edit()?.putString("pin", "")?.commit()
    }

    fun isValidPin(pin: String): Boolean {
        // When no pin was ever stored, "1234" is accepted. Before init it always returns false.
        return sharedPreferences?.getString("pin", "1234") == pin
    }


    fun isPinActivated(): Boolean {
        // The empty string written by deactivatePin counts as not activated.
        return sharedPreferences?.getString("pin", "")?.isNotEmpty() ?: false
    }


    fun getScreenWidth(context: Context): Int {
        val wmManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wmManager.defaultDisplay
        return display.width
    }


    fun dip2px(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel, so 3dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (dpValue * scale + 0.5f).toInt()
    }

    fun px2dip(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }
}

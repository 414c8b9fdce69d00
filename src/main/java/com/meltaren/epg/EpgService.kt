/*
 * Refreshes the EPG in the background whenever it receives an intent. It clears the cached EPG
 * data, builds the feed URL from the stored server and user info, and then starts the XMLTV parse.
 */
package com.meltaren.epg

import android.app.IntentService
import android.content.Intent

import com.meltaren.api.Cache
import com.meltaren.common.Constants
import com.meltaren.common.Utils

class EpgService : IntentService("epg-service") {
    private var isUpdating = false
    private val user by lazy {Utils.getUserInfo()}
    private val server by lazy {Utils.getServerInfo()}


    override fun onHandleIntent(intent: Intent?) {
        if(isUpdating) return
        isUpdating = true
        Cache.clearEpg()
        // EPG_URL is a format string that takes the server url, the port, the username and the
        // password, in that order.
        val url = String.format(Constants.EPG_URL,
                server.url, server.port,
                user.username, user.password)
        // Any parse error is only printed, and nothing is done with the success result here.
        XmltvHandler(url)
                .parse()
                .subscribe({}, { it.printStackTrace() })
    }

}

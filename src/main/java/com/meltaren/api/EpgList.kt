/*
 * Gson wrapper whose listings come from epg_listings, null when absent.
 */
package com.meltaren.api

import com.google.gson.annotations.SerializedName
import com.meltaren.data.Epg

class EpgList {
    @SerializedName("epg_listings")
    var list: List<Epg>? = null
}

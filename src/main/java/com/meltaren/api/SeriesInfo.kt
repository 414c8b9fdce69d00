/*
 * Gson wrapper mapping each key of episodes to its episode list.
 */
package com.meltaren.api

import com.google.gson.annotations.SerializedName
import com.meltaren.data.Episode

class SeriesInfo {
    @SerializedName("episodes")
    var episodes: HashMap<String, List<Episode>> = HashMap()
}

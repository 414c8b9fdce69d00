/*
 * Gson wrapper holding the VodInfo parsed from the info key.
 */
package com.meltaren.api

import com.google.gson.annotations.SerializedName
import com.meltaren.data.VodInfo

class Info {
    @SerializedName("info")
    var info: VodInfo? = null
}

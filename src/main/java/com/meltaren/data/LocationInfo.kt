/*
 * Holds one geolocation lookup result as Gson maps it from JSON, where keys missing from the
 * response leave the empty-string or zero defaults.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "as" is a Kotlin keyword, so its property takes another name; absent coordinates
 * read as 0.0, the same as a real zero.
 */
data class LocationInfo(
    @SerializedName("as") var autonomousSystem: String = "",
    @SerializedName("city") var city: String = "",
    @SerializedName("country") var country: String = "",
    @SerializedName("countryCode") var countryCode: String = "",
    @SerializedName("isp") var isp: String = "",
    @SerializedName("lat") var lat: Double = 0.0,
    @SerializedName("lon") var lon: Double = 0.0,
    @SerializedName("org") var org: String = "",
    @SerializedName("query") var query: String = "",
    @SerializedName("region") var region: String = "",
    @SerializedName("regionName") var regionName: String = "",
    @SerializedName("status") var status: String = "",
    @SerializedName("timezone") var timezone: String = "",
    @SerializedName("zip") var zip: String = ""
)

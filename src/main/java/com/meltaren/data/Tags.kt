/*
 * Maps one media track's language and handler name from JSON.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

data class Tags(@SerializedName("language") var language : String? = "",
                @SerializedName("handler_name") var handlerName : String? = "")

/*
 * Holds a set of disposition flags read by Gson from snake_case JSON keys, each a nullable Int
 * that defaults to 0.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor: a key absent from the
 * JSON leaves its flag at 0, while an explicit JSON null sets it to null.
 */
data class Disposition(
    @SerializedName("default")
    var default: Int? = 0,
    @SerializedName("dub")
    var dub: Int? = 0,
    @SerializedName("original")
    var original: Int? = 0,
    @SerializedName("comment")
    var comment: Int? = 0,
    @SerializedName("lyrics")
    var lyrics: Int? = 0,
    @SerializedName("karaoke")
    var karaoke: Int? = 0,
    @SerializedName("forced")
    var forced: Int? = 0,
    @SerializedName("hearing_impaired")
    var hearingImpaired: Int? = 0,
    @SerializedName("visual_impaired")
    var visualImpaired: Int? = 0,
    @SerializedName("clean_effects")
    var cleanEffects: Int? = 0,
    @SerializedName("attached_pic")
    var attachedPic: Int? = 0,
    @SerializedName("timed_thumbnails")
    var timedThumbnails: Int? = 0)

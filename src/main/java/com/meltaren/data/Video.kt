/*
 * Holds the properties of one media stream, mapped from JSON whose snake_case keys are bound to
 * Kotlin properties by Gson's SerializedName annotations. Every property is a nullable var with a
 * default, so objects can be built empty and filled in field by field. Nested Disposition and Tags
 * objects carry the remaining grouped data.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor,
 * which Gson can use, so a key missing from the JSON keeps its default (0, "" or a fresh
 * Disposition or Tags), while a key present with JSON null sets the property to null. Rates,
 * durations and bit rates are kept as text, so a frame rate such as "30000/1001" stays unparsed
 * and callers must convert it themselves.
 */
data class Video(
    @SerializedName("index")            var index: Int?             = 0,
    @SerializedName("codec_name")       var codecName: String?      = "",
    @SerializedName("codec_long_name")  var codecLongName: String?  = "",
    @SerializedName("profile")          var profile: String?        = "",
    @SerializedName("codec_type")       var codecType: String?      = "",
    @SerializedName("codec_time_base")  var codecTimeBase: String?  = "",
    @SerializedName("codec_tag_string") var codecTagString: String? = "",
    @SerializedName("codec_tag")        var codecTag: String?       = "",
    @SerializedName("width")            var width: Int?             = 0,
    @SerializedName("height")           var height: Int?            = 0,
    @SerializedName("coded_width")      var codedWidth: Int?        = 0,
    @SerializedName("coded_height")     var codedHeight: Int?       = 0,
    @SerializedName("has_b_frames")     var hasBFrames: Int?        = 0,
    @SerializedName("sample_aspect_ratio")     var sampleAspectRatio: String?  = "",
    @SerializedName("display_aspect_ratio")    var displayAspectRatio: String? = "",
    @SerializedName("pix_fmt")          var pixFmt: String?         = "",
    @SerializedName("level")            var level: Int?                  = 0,
    @SerializedName("chroma_location")  var chromaLocation: String?      = "",
    @SerializedName("refs")             var refs: Int?                   = 0,
    @SerializedName("is_avc")           var isAvc: String?               = "",
    @SerializedName("nal_length_size")  var nalLengthSize: String?       = "",
    @SerializedName("r_frame_rate")     var rFrameRate: String?          = "",
    @SerializedName("avg_frame_rate")   var avgFrameRate: String?        = "",
    @SerializedName("time_base")        var timeBase: String?            = "",
    @SerializedName("start_pts")        var startPts: Int?               = 0,
    @SerializedName("start_time")       var startTime: String?           = "",
    @SerializedName("duration_ts")      var durationTs: Int?             = 0,
    @SerializedName("duration")         var duration: String?            = "",
    @SerializedName("bit_rate")         var bitRate: String?             = "",
    @SerializedName("bits_per_raw_sample")  var bitsPerRawSample: String?        = "",
    @SerializedName("nb_frames")        var nbFrames: String?            = "",
    @SerializedName("disposition")      var disposition: Disposition?    = Disposition(),
    @SerializedName("tags")             var tags: Tags?                  = Tags()
)

/*
 * Models one audio stream entry read from JSON, with each property bound by @SerializedName to its
 * snake_case key and with nested Disposition and Tags objects. Values such as sample_rate,
 * bit_rate and duration are kept as strings; only index, channels, bits_per_sample, start_pts and
 * duration_ts are Int.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and Gson starts from
 * these defaults. A key missing from the JSON keeps its 0, its empty string or a fresh Disposition
 * or Tags, but a key sent as explicit null sets the property to null, so callers must handle null
 * on every property.
 */
data class Audio(

    @SerializedName("index")
    var index: Int? = 0,

    @SerializedName("codec_name")
    var codecName: String? = "",

    @SerializedName("codec_long_name")
    var codecLongName: String? = "",

    @SerializedName("profile")
    var profile: String? = "",

    @SerializedName("codec_type")
    var codecType: String? = "",

    @SerializedName("codec_time_base")
    var codecTimeBase: String? = "",

    @SerializedName("codec_tag_string")
    var codecTagString: String? = "",

    @SerializedName("codec_tag")
    var codecTag: String? = "",

    @SerializedName("sample_fmt")
    var sampleFmt: String? = "",

    @SerializedName("sample_rate")
    var sampleRate: String? = "",

    @SerializedName("channels")
    var channels: Int? = 0,

    @SerializedName("channel_layout")
    var channelLayout: String? = "",

    @SerializedName("bits_per_sample")
    var bitsPerSample: Int? = 0,

    @SerializedName("r_frame_rate")
    var rFrameRate: String? = "",

    @SerializedName("avg_frame_rate")
    var avgFrameRate: String? = "",

    @SerializedName("time_base")
    var timeBase: String? = "",

    @SerializedName("start_pts")
    var startPts: Int? = 0,

    @SerializedName("start_time")
    var startTime: String? = "",

    @SerializedName("duration_ts")
    var durationTs: Int? = 0,

    @SerializedName("duration")
    var duration: String? = "",

    @SerializedName("bit_rate")
    var bitRate: String? = "",

    @SerializedName("max_bit_rate")
    var maxBitRate: String? = "",

    @SerializedName("nb_frames")
    var nbFrames: String? = "",

    @SerializedName("disposition")
    var disposition: Disposition? = Disposition(),

    @SerializedName("tags")
    var tags: Tags? = Tags()

)

/*
 * Holds one title's movie metadata, filled by Gson from the JSON keys named in each SerializedName
 * annotation. Every field is nullable and has a default, so a missing key keeps its default while
 * an explicit JSON null stores null. The two methods render the text fields as HTML snippets for
 * display.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin also generates a no-argument constructor.
 */
data class VodInfo(

    @SerializedName("imdb_id")
    var imdbId: String? = "",

    @SerializedName("movie_image")
    var movieImage: String? = "",


    @SerializedName("genre")
    var genre: String? = "",


    @SerializedName("plot")
    var plot: String? = "",


    @SerializedName("cast")
    var cast: String? = "",

    @SerializedName("rating")
    var rating: String? = "",


    @SerializedName("director")
    var director: String? = "",

    @SerializedName("releasedate")
    var releasedate: String? = "",


    @SerializedName("duration_secs")
    var durationSecs: Int? = 0,

    @SerializedName("duration")
    var duration: String? = "",

    @SerializedName("video")
    var video: Video? = Video(),

    @SerializedName("audio")
    var audio: Audio? = Audio(),

    @SerializedName("bitrate")
    var bitrate: Int? =0
)
{
    /**
     * Joins eight labelled fields, including plot and cast, with <br /> separators; a null field
     * prints as "null".
     */
    fun toHtml(): String =
        "Imdb ID : $imdbId" +
                "<br />Genre : $genre" +
                "<br />Plot : $plot" +
                "<br />Cast : $cast" +
                "<br />Rating : $rating" +
                "<br />Director : $director" +
                "<br />Release Date : $releasedate" +
                "<br />Duration : $duration"

    /**
     * A compact variant with bold labels that leaves out plot and cast, giving six lines.
     */
    fun toShortHtml(): String =
            "<b>Imdb ID</b> : $imdbId" +
                    "<br /><b>Genre</b> : $genre" +
                    "<br /><b>Rating</b> : $rating" +
                    "<br /><b>Director</b> : $director" +
                    "<br /><b>Release Date</b> : $releasedate" +
                    "<br /><b>Duration</b> : $duration"
}

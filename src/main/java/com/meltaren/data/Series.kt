/*
 * Holds one series entry that is both a Gson-mapped JSON record and a Realm object keyed by
 * series_id. Gson fills each field from its serialized name, while the full constructor builds an
 * entry directly, with any omitted argument falling back to zero or an empty string.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Series : RealmObject {
    @SerializedName("num")
    var num: Int = 0
    @SerializedName("name")
    var name: String = ""
    /**
     * As the primary key, seriesId must be unique among stored series, and the default of 0 counts
     * as a real key value.
     */
    @PrimaryKey
    @SerializedName("series_id")
    var seriesId: Int = 0
    @SerializedName("cover")
    var cover: String = ""
    @SerializedName("plot")
    var plot: String = ""
    @SerializedName("cast")
    var cast: String = ""
    @SerializedName("director")
    var director: String = ""
    @SerializedName("genre")
    var genre: String = ""
    /**
     * This JSON key is camelCase, unlike the snake_case keys series_id, last_modified and
     * category_id.
     */
    @SerializedName("releaseDate")
    var releaseDate: String = ""
    @SerializedName("last_modified")
    var lastModified: Int = 0
    @SerializedName("rating")
    var rating: String = ""
    @SerializedName("category_id")
    var categoryId: Int = 0

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    constructor()


    constructor(
        num: Int = 0, name: String = "", seriesId: Int = 0, cover: String = "",
        plot: String = "", cast: String = "", director: String = "", genre: String = "",
        releaseDate: String = "", lastModified: Int = 0, rating: String = "", categoryId: Int = 0
    ) {
        this.num = num
        this.name = name
        this.seriesId = seriesId
        this.cover = cover
        this.plot = plot
        this.cast = cast
        this.director = director
        this.genre = genre
        this.releaseDate = releaseDate
        this.lastModified = lastModified
        this.rating = rating
        this.categoryId = categoryId
    }
}

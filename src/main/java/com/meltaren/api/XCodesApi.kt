/*
 * Retrofit interface for player_api.php: each method fixes an action parameter and adds at most
 * two id or limit queries, while XCodesAdapter's interceptor appends the credentials to each
 * request.
 */
package com.meltaren.api

import com.meltaren.data.Category
import com.meltaren.data.LoginData
import com.meltaren.data.Series
import com.meltaren.data.Stream

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface XCodesApi {
    /**
     * With no action parameter, only the appended username and password reach the server, and the
     * reply is parsed as LoginData.
     */
    @GET("player_api.php")
    fun login(): Observable<LoginData>

    @GET("player_api.php?action=get_vod_categories")
    fun getVodCategories(): Observable<List<Category>>

    @GET("player_api.php?action=get_series_categories")
    fun getSeriesCategories(): Observable<List<Category>>

    @GET("player_api.php?action=get_live_categories")
    fun getLiveCategories(): Observable<List<Category>>

    /**
     * Same action as getVodStreams, but sends no category_id filter.
     */
    @GET("player_api.php?action=get_vod_streams")
    fun getAllVodStreams(): Observable<List<Stream>>

    @GET("player_api.php?action=get_series")
    fun getAllSeries(): Observable<List<Series>>

    @GET("player_api.php?action=get_live_streams")
    fun getAllLiveStreams(): Observable<List<Stream>>

    @GET("player_api.php?action=get_vod_streams")
    fun getVodStreams(@Query("category_id") category: Int): Observable<List<Stream>>

    /**
     * SeriesInfo keeps only the reply's episodes object.
     */
    @GET("player_api.php?action=get_series_info")
    fun getSeriesInfo(@Query("series_id") series: Int): Observable<SeriesInfo>

    @GET("player_api.php?action=get_live_streams")
    fun getLiveStreams(@Query("category_id") category: Int): Observable<List<Stream>>

    @GET("player_api.php?action=get_series")
    fun getSeries(@Query("category_id") category: Int): Observable<List<Series>>

    @GET("player_api.php?action=get_vod_info")
    fun getVodInfo(@Query("vod_id") stream: Int): Observable<Info>

    /**
     * Uses the get_simple_data_table action, yet reads the same epg_listings shape as getShortEpg.
     */
    @GET("player_api.php?action=get_simple_data_table")
    fun getAllEpg(@Query("stream_id") stream: Int): Observable<EpgList>

    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(@Query("stream_id") stream: Int): Observable<EpgList>

    /**
     * Overload adding a limit, so the query becomes action=get_short_epg&stream_id=5&limit=4
     * before the credentials.
     */
    @GET("player_api.php?action=get_short_epg")
    fun getShortEpg(@Query("stream_id") stream: Int, @Query("limit") limit: Int): Observable<EpgList>
}

/*
 * Retrofit calls that fetch a server list and location info, each from a URL passed per call
 * through @Url.
 */
package com.meltaren.api

import com.meltaren.data.LocationInfo
import com.meltaren.data.ServersList

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Url

interface SpeedTestApi {
    @GET
    fun getServersList(@Url url: String): Observable<ServersList>

    @GET
    fun getLocation(@Url url: String): Observable<LocationInfo>
}

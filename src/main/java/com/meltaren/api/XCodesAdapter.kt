/*
 * Builds the XCodesApi client: an OkHttp interceptor rewrites each outgoing request to carry the
 * username and password, then Retrofit parses the bodies and wraps each call in an RxJava2
 * Observable.
 */
package com.meltaren.api

import com.meltaren.common.Constants

import okhttp3.OkHttpClient
import okhttp3.Request

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class XCodesAdapter {
    companion object {
        fun create(username: String, password: String): XCodesApi {
            // append the credentials to every request as query parameters
            val client: OkHttpClient = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val original: Request = chain.request()
                    val originalHttpUrl = original.url()

                    // newBuilder keeps the existing path and query, so
                    // player_api.php?action=get_vod_streams&category_id=3 gains username and
                    // password after those; addQueryParameter percent-encodes both values.
                    val builder = originalHttpUrl.newBuilder()
                        .addQueryParameter("username", username)
                        .addQueryParameter("password", password)

                    val url = builder.build()

                    val newRequest = original.newBuilder().url(url).build()
                    // The rebuilt request keeps the original method, headers and body; only its
                    // URL differs.
                    return@addInterceptor chain.proceed(newRequest)
                }.build()

            return Retrofit.Builder()
                .baseUrl(Constants.END_POINT)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(XCodesApi::class.java)
        }
    }
}

/*
 * Builds a SpeedTestApi Retrofit client on Constants.END_POINT whose calls return RxJava2
 * Observables, with the type argument picking the response parser.
 */
package com.meltaren.api

import com.meltaren.common.Constants

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

class SpeedTestAdapter {
    companion object {
        /**
         * type 0 parses bodies as XML with SimpleXml; any other value, such as 1, parses JSON with
         * Gson. Each call builds a fresh Retrofit instance.
         */
        fun create(type: Int): SpeedTestApi {
            return Retrofit.Builder()
                    .baseUrl(Constants.END_POINT)
                    .addConverterFactory(if (type == 0) SimpleXmlConverterFactory.create() else GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(SpeedTestApi::class.java)
        }
    }
}

/*
 * Sends texts to the server through Retrofit's ApiService, adding BaseApp.serverKey to each
 * TransRequest; the call suspends until Gson has parsed the reply.
 */
package com.cylerex.translate.network

import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.network.service.ApiService
import com.photo.translation.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Client of the translation server, whose base URL is the translate_server_url setting. A
 * network failure reaches the caller as an IOException.
 */
class HiTranslator private constructor(private val service: ApiService) {

    suspend fun postTranslate(
        sourceLanguage: String, targetLanguage: String, texts: List<String>
    ): TransResponse? =
        service.translate(TransRequest(sourceLanguage, targetLanguage, texts, BaseApp.serverKey))

    companion object {
        // lazy defers reading the URL through BaseApp.appContext until the first call, and because
        // it is synchronized, all callers share one client. Retrofit rejects a base URL that does
        // not end in a slash.
        private val client by lazy {
            HiTranslator(
                Retrofit.Builder()
                    .baseUrl(BaseApp.appContext.getString(R.string.translate_server_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
            )
        }

        fun getInstance(): HiTranslator = client
    }
}

/*
 * Retrofit endpoint: a suspending POST of a TransRequest body to v2/translate, returning a
 * nullable TransResponse.
 */
package com.cylerex.translate.network.service

import com.cylerex.translate.network.TransRequest
import com.cylerex.translate.network.TransResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("v2/translate")
    suspend fun translate(@Body request: TransRequest): TransResponse?
}

package com.cylerex.translate.network

/**
 * Body of POST v2/translate. source may be "auto"; key is the server key (BaseApp.serverKey).
 */
data class TransRequest(
    val source: String,
    val target: String,
    val texts: List<String>,
    val key: String?
)

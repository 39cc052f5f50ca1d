/*
 * Both levels are nullable, so a reply lacking result or texts still parses.
 */
package com.cylerex.translate.network

/**
 * Answer of POST v2/translate: result.texts holds one translation per text sent, in order.
 */
data class TransResponse(val result: Result?) {
    data class Result(val texts: List<String>?)
}

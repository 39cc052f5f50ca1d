/*
 * Exception whose message defaults to null when none is given.
 */
package com.cylerex.translate.ocr.exception

class NoContentException @JvmOverloads constructor(msg: String? = null) : Exception(msg)

/*
 * Holds the list of text blocks produced by one recognition pass.
 */
package com.cylerex.translate.ocr.result

data class OcrResult(val blocks: List<Block>)

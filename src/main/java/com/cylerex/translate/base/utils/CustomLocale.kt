/*
 * Pairs a language tag with its label; toString yields the label.
 */
package com.cylerex.translate.base.utils

data class CustomLocale(val languageTag: String, val displayString: String) {
    override fun toString(): String {
    return displayString
}
}

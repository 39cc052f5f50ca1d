/*
 * Holds the shared "auto" language code constant.
 */
package com.cylerex.translate.base.utils

class LANG {
    companion object {
        const val AUTO = "auto"
    }
}

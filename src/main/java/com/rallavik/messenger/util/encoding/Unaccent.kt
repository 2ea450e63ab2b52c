/*
 * Strips accents by decomposing to NFD and then dropping every non-ASCII character.
 */
package com.rallavik.messenger.util.encoding

import java.text.Normalizer

fun String.unaccent(): String {
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    return temp.replace("[^\\p{ASCII}]".toRegex(), "")
}

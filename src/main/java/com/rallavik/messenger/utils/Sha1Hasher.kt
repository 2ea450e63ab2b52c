/*
 * Returns the lowercase hex SHA-1 digest of a string's ISO-8859-1 bytes.
 */
package com.rallavik.messenger.utils

import java.nio.charset.Charset
import java.security.MessageDigest

object Sha1Hasher {
    fun sha1Hex(text: String): String {
        val messageDigest = MessageDigest.getInstance("SHA-1")
        val charset = Charset.forName("iso-8859-1")
        val buffer = text.toByteArray(charset)
        // ISO-8859-1 encodes each char as one byte, with unmappable chars replaced by a single
        // byte, so text.length equals the buffer size.
        messageDigest.update(buffer, 0, text.length)
        val sha1hash = messageDigest.digest()
        return sha1hash.toHex()
    }

    private fun ByteArray.toHex(): String {
        val result = StringBuilder()
        for (b in this) {
            // first 4 bits to int to hex
            var n1 = (b.toInt() ushr 4) and 0xf
            var j = 0
            // Runs twice per byte, high nibble first and then low nibble; for example 0xA3 gives
            // 'a' then '3'.
            do {
                result.append((if ((n1 in 0..9)) n1 + '0'.code else n1 + 'a'.code - 10).toChar())
                n1 = (b.toInt()) and 0xf
                j++
            } while (j < 2)
        }
        return result.toString()
    }
}

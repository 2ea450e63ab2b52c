/*
 * Hashes bytes with SHA-1 and writes them as lowercase hex, so a 20-byte digest becomes 40
 * characters.
 */
package com.rallavik.messenger.util.encoding

import java.security.MessageDigest

fun ByteArray.photoHash(): String {
    val hash = MessageDigest.getInstance("SHA-1").digest(this)
    return hash.toHex().lowercase()
}

private val HEX_DIGITS = charArrayOf(
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
)

fun ByteArray.toHex(): String {
    val sb = StringBuffer()
    for (b in this) {
        // Masking before the shift keeps a negative byte in range: -1 (0xFF) gives index 15, 'f',
        // for both digits.
        sb.append(HEX_DIGITS[(b.toInt() and 0xF0) ushr 4])
        sb.append(HEX_DIGITS[b.toInt() and 0x0F])
    }
    return sb.toString()
}

/*
 * Unit tests for the encoding helpers: hashing, hex output and accent removal.
 */
package com.rallavik.messenger.util.encoding

import org.junit.Assert.assertEquals
import org.junit.Test

class EncodingTest {
    @Test
    fun photoHashIsLowercaseSha1Hex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", "abc".toByteArray().photoHash())
        // -1 becomes ff and -128 becomes 80: bytes print unsigned, two digits each.
        assertEquals("00ff7f80", byteArrayOf(0, -1, 127, -128).toHex())
    }

    @Test
    fun unaccentDropsMarksAndOtherNonAscii() {
        assertEquals("Cancion nino", "Canción niño".unaccent())
    }
}

/*
 * Checks CryptoHelper's public-key text sealing and its file encryption with throwaway keys.
 * keyPair makes a fresh 2048-bit RSA pair and returns both halves as Base64 of their encoded
 * bytes, the string form the helper's key parameters take. Each test does one successful round
 * trip, then shows that an unrelated key fails with a security exception instead of yielding
 * plaintext.
 */
package com.rallavik.messenger.crypto

import java.io.File
import java.nio.file.Files
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.util.Base64
import javax.crypto.BadPaddingException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Test

class CryptoHelperTest {
    private fun keyPair(): Pair<String, String> {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val enc = Base64.getEncoder()
        return enc.encodeToString(pair.public.encoded) to enc.encodeToString(pair.private.encoded)
    }

    @Test
    fun bodyOpensOnlyWithTheRecipientsPrivateKey() {
        val (public, private) = keyPair()
        // Each repeat is 18 bytes of UTF-8 (ñ and ú take 2 bytes, the emoji 4), so 40 repeats make
        // 720 bytes, more than one 2048-bit RSA block can hold.
        val body = "Hola ñandú 👋 ".repeat(40)
        val sealed = CryptoHelper.encryptWithPublicKey(body, public)
        // For the same body and key, encryptWithPublicKey and instance.encrypt must give different
        // output.
        assertNotEquals(sealed, CryptoHelper.instance.encrypt(body, public))
        assertEquals(body, CryptoHelper.decryptWithPrivateKey(sealed, private))
        try {
            // The private half of a brand-new pair must not open the body.
            CryptoHelper.decryptWithPrivateKey(sealed, keyPair().second)
            fail("another key opened the body")
        } catch (expected: GeneralSecurityException) {
            // BadPaddingException, or with Conscrypt (installed by Robolectric) a modulus error
        }
    }

    @Test
    fun fileRoundTripAndWrongKeyFails() {
        // 5000 bytes counting 0 to 255 over and over, so a lost or shifted block changes the
        // compared array.
        val plain = Files.createTempFile("att", ".jpg").toFile().apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        var encrypted: File? = null
        var password = ""
        // encryptFile hands back the encrypted file and its generated key through the callback;
        // both are captured for the decrypt.
        CryptoHelper.encryptFile(plain) { file, key -> encrypted = file; password = key }
        assertArrayEquals(plain.readBytes(), CryptoHelper.decryptFile(encrypted!!, password))
        var other = ""
        // A second encryption of the same file must produce a different output file; only its key
        // is kept, to try against the first file.
        CryptoHelper.encryptFile(plain) { file, key -> other = key; assertNotEquals(encrypted, file) }
        try {
            // Opening the first file with the second key must fail with BadPaddingException.
            CryptoHelper.decryptFile(encrypted!!, other)
            fail("another key opened the file")
        } catch (expected: BadPaddingException) {
        }
    }
}

package com.rallavik.messenger.crypto

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption of message bodies and attachments.
 *
 * Bodies: hybrid RSA/AES. The keys are the ones the REST key endpoints hand out (a user's public
 * key by JID, the own private key at login, a room's key pair): RSA, public key as Base64 of the
 * X.509 (SubjectPublicKeyInfo) DER, private key as Base64 of the PKCS#8 DER (PEM armour is
 * accepted too). A fresh AES-256 key encrypts the body with AES-GCM and is itself wrapped with
 * RSA-OAEP (SHA-256); the result is Base64 of: key length (2 bytes), wrapped key, 12-byte IV,
 * ciphertext.
 *
 * Files: each file gets its own random AES-256 key (the "password", Base64) and is written beside
 * the original under a new unique name ending in ".enc": 12-byte IV then the AES-GCM ciphertext.
 * A wrong key or altered file fails with AEADBadTagException, a BadPaddingException.
 */
object CryptoHelper {
    private const val RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    private const val AES = "AES/GCM/NoPadding"
    private val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
    private val random = SecureRandom()

    @JvmStatic
    val instance: CryptoHelper
        get() = this

    private fun keyBytes(key: String): ByteArray =
        Base64.getMimeDecoder().decode(key.replace(Regex("-----[A-Z ]+-----"), "").trim())

    private fun newAesKey(): ByteArray = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance(AES).apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }

    fun encrypt(text: String, publicKey: String): String = encryptWithPublicKey(text, publicKey)

    @JvmStatic
    fun encryptWithPublicKey(text: String, publicKey: String): String {
        val rsaKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes(publicKey)))
        val aesKey = newAesKey()
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val wrapped = Cipher.getInstance(RSA).apply { init(Cipher.ENCRYPT_MODE, rsaKey, OAEP) }.doFinal(aesKey)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeShort(wrapped.size)
            write(wrapped)
            write(iv)
            write(aes(Cipher.ENCRYPT_MODE, aesKey, iv).doFinal(text.toByteArray(Charsets.UTF_8)))
        }
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /**
     * Throws when the key is missing or is not the one the body was encrypted for.
     */
    @JvmStatic
    fun decryptWithPrivateKey(text: String, privateKey: String?): String {
        val rsaKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyBytes(privateKey ?: throw IllegalArgumentException("no private key"))))
        val input = DataInputStream(Base64.getMimeDecoder().decode(text).inputStream())
        val wrapped = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
        val iv = ByteArray(12).also { input.readFully(it) }
        val aesKey = Cipher.getInstance(RSA).apply { init(Cipher.DECRYPT_MODE, rsaKey, OAEP) }.doFinal(wrapped)
        return String(aes(Cipher.DECRYPT_MODE, aesKey, iv).doFinal(input.readBytes()), Charsets.UTF_8)
    }

    /**
     * Encrypts [file] into a new "<name>_<n>.enc" beside it and hands that file and its key to
     * [onEncrypted].
     */
    @JvmStatic
    fun encryptFile(file: File, onEncrypted: (File, String) -> Unit) {
        val key = newAesKey()
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val encrypted = File.createTempFile((file.nameWithoutExtension + "_").padEnd(3, '_'), ".enc", file.parentFile)
        encrypted.outputStream().use {
            it.write(iv)
            it.write(aes(Cipher.ENCRYPT_MODE, key, iv).doFinal(file.readBytes()))
        }
        onEncrypted(encrypted, Base64.getEncoder().encodeToString(key))
    }

    @JvmStatic
    fun decryptFile(file: File, key: String): ByteArray {
        val bytes = file.readBytes()
        return aes(Cipher.DECRYPT_MODE, keyBytes(key), bytes.copyOfRange(0, 12)).doFinal(bytes, 12, bytes.size - 12)
    }
}

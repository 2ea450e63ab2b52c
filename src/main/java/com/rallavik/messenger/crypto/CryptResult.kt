package com.rallavik.messenger.crypto

import java.io.File

/**
 * An encrypted attachment: the encrypted [file] to upload and the [password] (key) that opens it.
 */
class CryptResult(val file: File, val password: String)

package com.rallavik.messenger.network

import com.amazonaws.ClientConfiguration

/**
 * The one setting that points the app at another machine for runs and tests: the Java system
 * property "rallavik.host" (or the environment variable RALLAVIK_HOST), a host name or address.
 * Unset, every host, port and pin keeps the value written in the code. Set, the REST calls go to
 * plain http on REST_PORT of that host (the replacement in stubs/backend, started by
 * hosts/start.sh); the XMPP (ConnectionManager) and S3 (UploadManager) clients read it here too.
 */
object Hosts {
    const val PROPERTY = "rallavik.host"
    const val REST_PORT = 8780
    /** Port of the S3 host (s3rver, started by hosts/start.sh) on the set machine. */
    const val S3_PORT = 4568

    /** Pin (java-pinning, SHA-256 of the public key) of the XMPP host's test certificate,
     *  hosts/prosody/certs/xmpp.crt, for use instead of the code's pin when the setting is given. */
    const val XMPP_TEST_PIN = "SHA256:3b7367e826499b9d999a7714275fc25c863896038b143d2b164f7a50b71bd445"

    /** The host to use instead of the code's own, or null when none is set. */
    @JvmStatic
    val override: String?
        get() = (System.getProperty(PROPERTY) ?: System.getenv("RALLAVIK_HOST"))?.trim()?.takeIf { it.isNotEmpty() }

    /** A host of the code ([default], e.g. the XMPP server's name), or the set one instead. */
    @JvmStatic
    fun host(default: String): String = override ?: default

    /** The REST base URL: [default] (the code's), or the replacement when the setting is given. */
    @JvmStatic
    fun restBaseUrl(default: String): String = override?.let { "http://$it:$REST_PORT/" } ?: default

    /** The S3 endpoint to use instead of the code's (its region's), or null when none is set:
     *  plain http on S3_PORT, with the bucket in the path (s3rver). */
    @JvmStatic
    fun s3Endpoint(): String? = override?.let { "http://$it:$S3_PORT" }

    /** The S3 client's configuration: the SDK's defaults; with the setting given, requests are
     *  signed in the form s3rver checks (its SigV4 form sends PutObject bodies aws-chunked, which
     *  s3rver would store chunk headers and all). */
    @JvmStatic
    fun s3ClientConfiguration(): ClientConfiguration = ClientConfiguration().apply { if (override != null) signerOverride = "S3SignerType" }
}

package com.rallavik.messenger.xmpp

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * Accepts the TLS session when the server certificate names [hostname] (the XMPP domain): a DNS
 * subject alternative name, or the subject CN when there are none; "*." matches one label.
 */
class HostnameVerifierImpl private constructor() : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        val host = hostname?.lowercase()?.trimEnd('.') ?: return false
        val cert = try {
            session?.peerCertificates?.firstOrNull() as? X509Certificate
        } catch (e: Exception) {
            null
        } ?: return false
        val dnsNames = cert.subjectAlternativeNames?.filter { it[0] == 2 }?.map { it[1].toString() }.orEmpty()
        val names = dnsNames.ifEmpty {
            Regex("(?:^|,\\s*)CN=([^,]+)").findAll(cert.subjectX500Principal.name).map { it.groupValues[1] }.toList()
        }
        return names.any { matches(host, it.lowercase().trimEnd('.')) }
    }

    private fun matches(host: String, name: String): Boolean =
        if (name.startsWith("*.")) host.substringAfter('.', "") == name.substring(2) && host.indexOf('.') > 0
        else host == name

    companion object {
        @JvmField
        val INSTANCE = HostnameVerifierImpl()
    }
}

package com.teldalor.pro.core.network

import io.ktor.http.encodeURLParameter
import java.security.MessageDigest

object RequestSigner {
    /** Lowercase hex of the SHA-256 digest of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Percent-encoded `name=value` pairs sorted by name, then value, joined with `&`, so the same
     * parameters in any order give the same text.
     */
    fun canonicalQuery(parameters: List<Pair<String, String>>): String =
        parameters
            .map { (name, value) -> name.encodeURLParameter() to value.encodeURLParameter() }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { (name, value) -> "$name=$value" }
}

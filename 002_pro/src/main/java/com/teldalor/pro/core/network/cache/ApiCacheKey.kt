/*
 * Builds the cache key for an API request. It upper-cases the method, drops trailing slashes from
 * the URL, puts the query in a fixed order through RequestSigner, and hashes the body and the user
 * scope. It then joins these parts and hashes them into storageKey. The constructor is private, so
 * every key is made through `from`.
 */
package com.teldalor.pro.core.network.cache

import com.teldalor.pro.core.network.RequestSigner

class ApiCacheKey private constructor(
    val method: String,
    val url: String,
    val storageKey: String,
) {
    companion object {
        fun from(
            method: String,
            url: String,
            queryParameters: List<Pair<String, String>> = emptyList(),
            body: ByteArray? = null,
            userScope: String? = null,
        ): ApiCacheKey {
            val normalizedMethod = method.trim().uppercase()
            val normalizedUrl = normalizeUrl(url)
            val canonicalQuery = RequestSigner.canonicalQuery(queryParameters)
            val bodyHash = body?.let(RequestSigner::sha256Hex)
            // A null or blank scope counts as no scope and adds an empty field. Any other scope is
            // stored only as its SHA-256 hex.
            val safeUserScope = userScope
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?.encodeToByteArray()
                ?.let(RequestSigner::sha256Hex)
            // The parts are joined with newlines, and a missing body or scope adds an empty field.
            // This keeps each part in its own slot before the whole string is hashed again.
            val storageKey = listOf(
                normalizedMethod,
                normalizedUrl,
                canonicalQuery,
                bodyHash.orEmpty(),
                safeUserScope.orEmpty(),
            ).joinToString(separator = "\n")
            return ApiCacheKey(
                method = normalizedMethod,
                url = normalizedUrl,
                storageKey = RequestSigner.sha256Hex(storageKey.encodeToByteArray()),
            )
        }

        // Strips trailing slashes without touching the "://" of the scheme.
        private fun normalizeUrl(value: String): String {
            val trimmed = value.trim()
            val schemeEnd = trimmed.indexOf("://").takeIf { it >= 0 }?.plus(3) ?: 0
            var end = trimmed.length
            while (end > schemeEnd && trimmed[end - 1] == '/') {
                end -= 1
            }
            return trimmed.substring(startIndex = 0, endIndex = end)
        }
    }
}

/*
 * Supplies cache key material from a 32-byte installation key kept as Base64 in settings. The
 * first time it is needed, a random key is created and saved.
 */
package com.teldalor.pro.core.network.cache

import com.teldalor.createSettings
import com.teldalor.utils.secureRandomBytes
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
object EmbeddedProApiCacheKeyProvider : ProApiCacheKeyProvider {
    private const val INSTALLATION_DEK_KEY = "pro.httpCache.dek"

    override fun keyMaterial(): ProApiCacheKeyMaterial = ProApiCacheKeyMaterial(installationDek())

    private fun installationDek(): ByteArray {
        val settings = createSettings()
        val existing = settings.getString(INSTALLATION_DEK_KEY, "")
        if (existing.isNotBlank()) {
            // If the stored value does not decode or is not exactly 32 bytes, it is dropped and
            // replaced by a new key.
            runCatching { Base64.decode(existing) }
                .getOrNull()
                ?.takeIf { it.size == 32 }
                ?.let { return it }
        }
        return secureRandomBytes(32).also { generated ->
            settings.putString(INSTALLATION_DEK_KEY, Base64.encode(generated))
        }
    }
}

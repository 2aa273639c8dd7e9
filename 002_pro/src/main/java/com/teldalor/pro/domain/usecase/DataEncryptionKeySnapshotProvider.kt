package com.teldalor.pro.domain.usecase

import com.teldalor.utils.DataEncryptionKey
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Sync snapshot provider for the global data-encryption secret.
 */
class DataEncryptionKeySnapshotProvider : ConfigurationSnapshotProvider {

    override val key: String = "app.secrets.dataEncryptionKey"

    override suspend fun read(): JsonElement {
        // When no encoded value is available, JSON null is sent rather than a string.
        val value = DataEncryptionKey
            .encodedForSync()
            ?: return JsonNull
        return JsonPrimitive(value)
    }

    override suspend fun apply(value: JsonElement) {
        val encoded = (value as? JsonPrimitive)
            ?.contentOrNull
            ?.trim()
            .orEmpty()
        // Non-primitive values, JSON null and blank strings all end here, so the current key is
        // left as is and never replaced by an empty one.
        if (encoded.isEmpty()) return

        DataEncryptionKey.replaceFromRemote(encoded)
    }
}

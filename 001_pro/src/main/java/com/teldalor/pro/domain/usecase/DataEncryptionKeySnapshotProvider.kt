/*
 * Exports the data encryption key for sync as a JSON string, or as JSON null when there is no key,
 * and restores a received key through DataEncryptionKey.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.utils.DataEncryptionKey
import com.russhwolf.settings.Settings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val LOGICAL_SNAPSHOT_KEY = "app.secrets.dataEncryptionKey"

private const val CRYPTO_SETTINGS_KEY = "settings.crypto.key"

class DataEncryptionKeySnapshotProvider(private val settings: Settings) : ConfigurationSnapshotProvider {
    override val key: String = LOGICAL_SNAPSHOT_KEY

    override suspend fun read(): JsonElement = DataEncryptionKey.encodedForSync()?.let { JsonPrimitive(it) } ?: JsonNull

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        val encoded = (value as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        // A missing, null or blank value gives a restore that changes nothing.
        if (encoded.isEmpty()) return PreparedSettingsRestore(commit = {})
        // Captured inside commit rather than at prepare time, so rollback brings back the stored
        // setting as it was when the commit ran.
        var previous: String? = null
        // If replaceFromRemote reports failure, check throws inside commit. Rollback then writes
        // the captured setting back, or removes the key when none was captured.
        return PreparedSettingsRestore(
            commit = {
                previous = settings.getStringOrNull(CRYPTO_SETTINGS_KEY)
                check(DataEncryptionKey.replaceFromRemote(encoded)) { "加密配置无法恢复" }
            },
            rollback = {
                if (previous == null) settings.remove(CRYPTO_SETTINGS_KEY)
                else settings.putString(CRYPTO_SETTINGS_KEY, previous!!)
            },
        )
    }
}

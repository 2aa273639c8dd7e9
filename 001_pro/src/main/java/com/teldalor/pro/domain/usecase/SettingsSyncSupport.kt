package com.teldalor.pro.domain.usecase

import com.russhwolf.settings.Settings
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.model.NetworkConfigurationSnapshot
import com.teldalor.pro.domain.model.WebRtcRoomConfigurationSnapshot
import com.teldalor.ui.state.main.SyncTaskStore
import com.teldalor.utils.DataEncryptionKey
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private const val DATA_ENCRYPTION_KEY_ENTRY = "app.secrets.dataEncryptionKey"
private const val ENTRY_TIMESTAMPS_KEY = "settings.sync.entryTimestamps"
private val lenientJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

internal fun currentTimestampMillis(): Long = System.currentTimeMillis()

/** Snapshots that carry credentials encrypted with the data key. */
internal fun isEncryptedSnapshotKey(key: String): Boolean =
    key == SyncSnapshotKey.Networks.remoteKey || key == SyncSnapshotKey.WebRtc.remoteKey

/**
 * True when every encrypted credential in the entries decrypts with [key]; a null key passes only
 * entries that carry no credentials, and a snapshot that does not decode fails.
 */
internal fun validEncryptedConfigurations(entries: List<DeviceSettingEntry>, key: String?): Boolean =
    entries.filter { isEncryptedSnapshotKey(it.key) }.all { entry ->
        val secrets = runCatching { encryptedValues(entry) }.getOrNull() ?: return@all false
        secrets.all { key != null && DataEncryptionKey.decryptOrNull(it, key) != null }
    }

private fun encryptedValues(entry: DeviceSettingEntry): List<String> = when (entry.key) {
    SyncSnapshotKey.Networks.remoteKey -> {
        val snapshot = lenientJson.decodeFromJsonElement(NetworkConfigurationSnapshot.serializer(), entry.value)
        val networks = NetworkConfigurationSnapshotCodec(lenientJson).decode(snapshot)
        require(networks.size == snapshot.networks.size)
        networks.flatMap { listOfNotNull(it.encryptedPassword, it.encryptedExtras) }
    }
    else -> lenientJson.decodeFromJsonElement(WebRtcRoomConfigurationSnapshot.serializer(), entry.value)
        .rooms.mapNotNull { it.encryptedTurnPassword }
}.filter { it.isNotBlank() }

/** The data key carried by the entries, or null when they carry none. */
internal fun encryptionKeyOrNull(entries: List<DeviceSettingEntry>): String? =
    (entries.firstOrNull { it.key == DATA_ENCRYPTION_KEY_ENTRY }?.value as? JsonPrimitive)
        ?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

/** Notes the entry's server time, never moving a key's time backwards. */
internal fun recordAppliedTimestamp(entry: DeviceSettingEntry, timestamps: MutableMap<String, Long>) {
    val updatedAt = entry.updatedAt ?: return
    timestamps[entry.key] = maxOf(timestamps[entry.key] ?: updatedAt, updatedAt)
}

/** Stores the applied times per key; an empty map removes them. */
internal fun writeEntryTimestamps(settings: Settings, timestamps: Map<String, Long>) {
    if (timestamps.isEmpty()) settings.remove(ENTRY_TIMESTAMPS_KEY)
    else settings.putString(
        ENTRY_TIMESTAMPS_KEY,
        Json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), timestamps),
    )
}

internal fun maxOfUpdatedAtOrNull(entries: List<DeviceSettingEntry>): Long? = entries.mapNotNull { it.updatedAt }.maxOrNull()

/** Captures the task store; the returned function puts it back as it was. */
internal fun checkpointSyncTaskStore(store: SyncTaskStore): () -> Unit = store.checkpoint()

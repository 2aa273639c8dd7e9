/*
 * Tracks settings keys awaiting upload, stored as JSON in Settings: one shared map of per-key
 * revision counters and named queues of key lists. Marking a change bumps the key's revision and
 * queues it, and completing an upload dequeues the key only if no newer change arrived in the
 * meantime.
 */
package com.teldalor.pro.core.datastore

import com.russhwolf.settings.Settings
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal const val PendingSyncRevisionsKey = "settings.sync.pendingRevisions"

internal fun Settings.pendingSyncRevision(key: String): Long =
    readPendingRevisions()[key] ?: 0L

@JvmName("pendingSyncRevisionOf")
internal fun pendingSyncRevision(settings: Settings, key: String): Long = settings.pendingSyncRevision(key)

internal fun Settings.markPendingSyncChange(
    queue: String,
    key: String,
) {
    val current = readPendingRevisions()
    // For example, an absent key becomes revision 1, and a stored 2 becomes 3.
    val next = current + (key to ((current[key] ?: 0L) + 1L))
    putString(
        PendingSyncRevisionsKey,
        Json.encodeToString(
            MapSerializer(String.serializer(), Long.serializer()),
            next,
        ),
    )
    addPendingSyncKey(queue, key)
}

internal fun Settings.addPendingSyncKey(
    queue: String,
    key: String,
) {
    writePendingSyncKeys(queue, readPendingSyncKeys(queue) + key)
}

internal fun Settings.completePendingSyncChange(
    queue: String,
    key: String,
    uploadedRevision: Long,
) {
    // If revision 2 was uploaded but the key was marked again to 3, it stays queued.
    if (pendingSyncRevision(key) != uploadedRevision) return
    writePendingSyncKeys(queue, readPendingSyncKeys(queue) - key)
}

internal fun Settings.readPendingSyncKeys(queue: String): Set<String> =
    runCatching {
        Json
            .decodeFromString(ListSerializer(String.serializer()), getString(queue, "[]"))
    }.getOrDefault(emptyList())
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()

private fun Settings.writePendingSyncKeys(
    queue: String,
    keys: Set<String>,
) {
    // An empty queue removes its entry; otherwise the keys are stored sorted.
    if (keys.isEmpty()) {
        remove(queue)
    } else {
        putString(
            queue,
            Json.encodeToString(
                ListSerializer(String.serializer()),
                keys.sorted(),
            ),
        )
    }
}

private fun Settings.readPendingRevisions(): Map<String, Long> =
    runCatching {
        Json.decodeFromString(
            MapSerializer(String.serializer(), Long.serializer()),
            getString(PendingSyncRevisionsKey, "{}"),
        )
    }.getOrDefault(emptyMap())

package com.teldalor.pro.domain.usecase

import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.WebRtcRoomConfigurationSnapshot
import com.teldalor.pro.domain.model.WebRtcRoomSnapshotItem
import com.teldalor.ui.state.main.WebRtcRoomState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class WebRtcRoomsConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json {
        /**
         * Unknown keys are ignored when decoding, so snapshots with extra fields still apply.
         */
        ignoreUnknownKeys = true
        /**
         * Null fields are left out when encoding, and missing ones decode as null.
         */
        explicitNulls = false
    }
) : ConfigurationSnapshotProvider, KoinComponent {

    override val key: String = "app.webRtcRooms.snapshot"

    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        // Official rooms are never exported, and valueOf throws if a stored source is not a
        // WebRtcRoomSource name.
        val rooms = database.webRtcRoomQueries.selectAll()
            .executeAsListAwait()
            .filter { it.source != WebRtcRoomSource.Official.name }
            .map { row ->
                WebRtcRoomSnapshotItem(
                    name = row.name,
                    wssUrl = row.wssUrl,
                    roomId = row.roomId,
                    stunUrl = row.stunUrl,
                    turnUrl = row.turnUrl,
                    turnUsername = row.turnUsername,
                    encryptedTurnPassword = row.turnPassword,
                    source = WebRtcRoomSource.valueOf(row.source),
                    pinned = row.pinned != 0L,
                    sortOrder = row.sortOrder,
                    createdAt = row.createdAt,
                    updatedAt = row.updatedAt
                )
            }
        json.encodeToJsonElement(
            WebRtcRoomConfigurationSnapshot.serializer(),
            WebRtcRoomConfigurationSnapshot(rooms = rooms)
        )
    }

    override suspend fun apply(value: JsonElement) {
        // A value that fails to decode returns here without touching the database.
        val snapshot = runCatching {
            json.decodeFromJsonElement(WebRtcRoomConfigurationSnapshot.serializer(), value)
        }.getOrNull() ?: return
        withContext(Dispatchers.Default) {
            // Deletes and inserts share one transaction, so the table is either fully replaced or
            // left unchanged.
            database.transaction {
                database.webRtcRoomQueries.selectAll().executeAsList().forEach { row ->
                    database.webRtcRoomQueries.deleteById(row.id)
                }
                // The index counts only the entries kept after Official ones are dropped, so with
                // [Official, A, B] B gets index 1.
                snapshot.rooms
                    .filter { it.source != WebRtcRoomSource.Official }
                    .forEachIndexed { index, row ->
                        database.webRtcRoomQueries.insert(
                            name = row.name,
                            wssUrl = row.wssUrl,
                            roomId = row.roomId,
                            stunUrl = row.stunUrl,
                            turnUrl = row.turnUrl,
                            turnUsername = row.turnUsername,
                            turnPassword = row.encryptedTurnPassword,
                            source = row.source.name,
                            pinned = if (row.pinned) 1L else 0L,
                            // Non-positive sort orders fall back to the position in the snapshot
                            sortOrder = row.sortOrder.takeIf { it > 0L } ?: index.toLong(),
                            createdAt = row.createdAt,
                            updatedAt = row.updatedAt
                        )
                    }
            }
        }
        // If WebRtcRoomState cannot be resolved from Koin, the refresh is skipped instead of
        // failing apply.
        runCatching { get<WebRtcRoomState>() }
            .getOrNull()
            ?.refreshRooms()
    }
}

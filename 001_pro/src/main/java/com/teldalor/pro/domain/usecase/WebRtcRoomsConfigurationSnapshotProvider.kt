/*
 * Converts the stored WebRTC rooms to and from a JSON configuration snapshot. `read` loads every
 * room row, drops those whose source is Official, and encodes the rest, turning the 0/1 `pinned`
 * column into a Boolean. `prepareRestore` decodes a snapshot and returns a deferred restore whose
 * `commit` swaps the stored rooms for the snapshot's rooms inside one database transaction, and
 * whose `postCommit` asks `WebRtcRoomState` to reload.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.data.main.webrtc.WebRtcRoomSource
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.PreparedSettingsRestore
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

/**
 * The default `Json` skips unknown keys when decoding, and omits null fields when encoding so that
 * missing nullable fields decode as null.
 */
class WebRtcRoomsConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }
) : ConfigurationSnapshotProvider, KoinComponent {
    override val key = "app.webRtcRooms.snapshot"
    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        val rooms = database.webRtcRoomQueries.selectAll().executeAsListAwait()
        json.encodeToJsonElement(
            WebRtcRoomConfigurationSnapshot.serializer(),
            WebRtcRoomConfigurationSnapshot(
                // Official rooms are not part of the snapshot
                rooms = rooms.filter { it.source != "Official" }.map {
                    // `WebRtcRoomSource.valueOf` throws if a stored source string matches no enum
                    // constant, which fails the whole read.
                    WebRtcRoomSnapshotItem(
                        it.name,
                        it.wssUrl,
                        it.roomId,
                        it.stunUrl,
                        it.turnUrl,
                        it.turnUsername,
                        it.turnPassword,
                        WebRtcRoomSource.valueOf(it.source),
                        it.pinned != 0L,
                        it.sortOrder,
                        it.createdAt,
                        it.updatedAt,
                    )
                },
            ),
        )
    }
    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        // Decoding happens now, before `commit` runs, so a malformed snapshot throws before any
        // row is deleted.
        val snapshot = json.decodeFromJsonElement(WebRtcRoomConfigurationSnapshot.serializer(), value)
        // `postCommit` wraps the Koin lookup in `runCatching`, so when no `WebRtcRoomState` can be
        // resolved the refresh is just skipped.
        return PreparedSettingsRestore(
            commit = {
                database.transaction {
                    // Deletes every existing row, Official ones included, so after the commit the
                    // table holds only the snapshot's rooms.
                    database.webRtcRoomQueries.selectAll().executeAsList().forEach {
                        database.webRtcRoomQueries.deleteById(it.id)
                    }
                    // `index` counts only the non-Official rooms. For example, a room with
                    // sortOrder 0 at filtered position 2 is stored with 2, while sortOrder 5 stays
                    // 5.
                    snapshot.rooms.filter { it.source != WebRtcRoomSource.Official }.forEachIndexed { index, room ->
                        database.webRtcRoomQueries.insert(
                            name = room.name,
                            wssUrl = room.wssUrl,
                            roomId = room.roomId,
                            stunUrl = room.stunUrl,
                            turnUrl = room.turnUrl,
                            turnUsername = room.turnUsername,
                            turnPassword = room.encryptedTurnPassword,
                            source = room.source.name,
                            pinned = if (room.pinned) 1L else 0L,
                            // Non-positive sort orders fall back to the position in the snapshot
                            sortOrder = room.sortOrder.takeIf { it > 0L } ?: index.toLong(),
                            createdAt = room.createdAt,
                            updatedAt = room.updatedAt,
                        )
                    }
                }
            },
            runInTransaction = { block -> database.transaction { block() } },
            postCommit = { runCatching { get<WebRtcRoomState>() }.getOrNull()?.refreshRooms() },
        )
    }
}

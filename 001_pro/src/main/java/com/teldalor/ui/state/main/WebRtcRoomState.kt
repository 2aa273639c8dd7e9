/*
 * Holds the WebRTC room rows in a StateFlow, filled in init. Each refreshRooms replaces the whole
 * list, and the query runs on the calling thread.
 */
package com.teldalor.ui.state.main

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.db.WebRtcRoom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The WebRTC rooms; [refreshRooms] reloads them from the database. */
class WebRtcRoomState(private val database: TeldaLorDatabase) {
    private val _rooms = MutableStateFlow(emptyList<WebRtcRoom>())
    val rooms: StateFlow<List<WebRtcRoom>> = _rooms

    init {
        refreshRooms()
    }

    fun refreshRooms() {
        _rooms.value = database.webRtcRoomQueries.selectAll().executeAsList()
    }
}

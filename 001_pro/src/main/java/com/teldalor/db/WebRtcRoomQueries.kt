/*
 * Maps the webRtcRoom table to WebRtcRoom and back. selectAll orders pinned rooms first, then by
 * sortOrder, then by id; insert leaves the id to SQLite, and deleteById removes one room. Columns
 * are read by position, so the SELECT order must match the constructor.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver

/** A stored WebRTC room; turnPassword is held encrypted with the data key. */
data class WebRtcRoom(
    val id: Long,
    val name: String,
    val wssUrl: String,
    val roomId: String,
    val stunUrl: String?,
    val turnUrl: String?,
    val turnUsername: String?,
    val turnPassword: String?,
    val source: String,
    val pinned: Long,
    val sortOrder: Long,
    val createdAt: Long,
    val updatedAt: Long,
)

class WebRtcRoomQueries(driver: SqlDriver) : TableQueries(driver, "webRtcRoom") {
    fun selectAll(): Query<WebRtcRoom> = select(
        "SELECT id, name, wssUrl, roomId, stunUrl, turnUrl, turnUsername, turnPassword, source, pinned, sortOrder, createdAt, updatedAt FROM webRtcRoom ORDER BY pinned DESC, sortOrder, id",
    ) {
        WebRtcRoom(
            it.getLong(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3)!!, it.getString(4), it.getString(5),
            it.getString(6), it.getString(7), it.getString(8)!!, it.getLong(9)!!, it.getLong(10)!!, it.getLong(11)!!,
            it.getLong(12)!!,
        )
    }

    /**
     * source is stored as the text given, without a check against any enum; createdAt and
     * updatedAt have no schema default, so the caller must supply both.
     */
    fun insert(
        name: String,
        wssUrl: String,
        roomId: String,
        stunUrl: String?,
        turnUrl: String?,
        turnUsername: String?,
        turnPassword: String?,
        source: String,
        pinned: Long,
        sortOrder: Long,
        createdAt: Long,
        updatedAt: Long,
    ) = write(
        "INSERT INTO webRtcRoom (name, wssUrl, roomId, stunUrl, turnUrl, turnUsername, turnPassword, source, pinned, sortOrder, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        name, wssUrl, roomId, stunUrl, turnUrl, turnUsername, turnPassword, source, pinned, sortOrder, createdAt, updatedAt,
    )

    /**
     * Removes at most one row, since id is the primary key.
     */
    fun deleteById(id: Long) = write("DELETE FROM webRtcRoom WHERE id = ?", id)
}

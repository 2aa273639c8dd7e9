/*
 * Reads and writes the networkDrive table. selectAll lists pinned drives first and then by id, and
 * insert leaves the id to SQLite. Values are stored exactly as passed in, with no conversion in
 * this class.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver

/** A stored network drive; password and extras are held encrypted with the data key. */
data class NetworkDrive(
    val id: Long,
    val name: String,
    val protocol: String,
    val host: String,
    val username: String?,
    val password: String?,
    val pathSeparator: String,
    val pinned: Long,
    val extras: String?,
)

class NetworkDriveQueries(driver: SqlDriver) : TableQueries(driver, "networkDrive") {
    fun selectAll(): Query<NetworkDrive> =
        select("SELECT id, name, protocol, host, username, password, pathSeparator, pinned, extras FROM networkDrive ORDER BY pinned DESC, id") {
            NetworkDrive(
                it.getLong(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3)!!, it.getString(4),
                it.getString(5), it.getString(6)!!, it.getLong(7)!!, it.getString(8),
            )
        }

    /**
     * id is AUTOINCREMENT, so SQLite picks it; DELETE does not reset the sequence, so ids keep
     * growing after deleteAll.
     */
    fun insert(
        name: String,
        protocol: String,
        host: String,
        username: String?,
        password: String?,
        pathSeparator: String,
        pinned: Long,
        extras: String?,
    ) = write(
        "INSERT INTO networkDrive (name, protocol, host, username, password, pathSeparator, pinned, extras) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        name, protocol, host, username, password, pathSeparator, pinned, extras,
    )

    fun deleteAll() = write("DELETE FROM networkDrive")
}

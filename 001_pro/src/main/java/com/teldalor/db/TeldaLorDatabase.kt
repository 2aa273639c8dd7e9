/*
 * Gives one entry point to the app's SQLite database: TeldaLorDatabase builds one query object per
 * table, all on the same driver, and its Schema creates the ten tables. TableQueries is the base
 * of those objects: select wraps SQL in a live Query registered under its table name, and write
 * executes bound SQL and then notifies that table. Any Query being observed on the table therefore
 * re-runs after each write through the same class. The schema is at version 1 and migrate changes
 * nothing.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

/**
 * The app's SQLite database. Create the driver with `JdbcSqliteDriver(url, Properties(), Schema)`
 * (or call `Schema.create(driver)`), then `TeldaLorDatabase(driver)`.
 */
class TeldaLorDatabase(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Each query object is its own TransacterImpl on the shared driver.
     */
    val deviceQueries = DeviceQueries(driver)
    val deviceConnectQueries = DeviceConnectQueries(driver)
    val deviceReceiveShareQueries = DeviceReceiveShareQueries(driver)
    val deviceRoleQueries = DeviceRoleQueries(driver)
    val devicePermissionQueries = DevicePermissionQueries(driver)
    val deviceRoleDevicePermissionQueries = DeviceRoleDevicePermissionQueries(driver)
    val networkDriveQueries = NetworkDriveQueries(driver)
    val webRtcRoomQueries = WebRtcRoomQueries(driver)
    val drawerBookmarkQueries = DrawerBookmarkQueries(driver)
    val fileFavoriteQueries = FileFavoriteQueries(driver)

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>> = object : SqlSchema<QueryResult.Value<Unit>> {
            // With CREATE TABLE IF NOT EXISTS and a migrate that returns at once, a changed column
            // list here reaches only databases created afterwards.
            override val version: Long = 1

            override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
                // Each statement runs with a null identifier, so it is not cached, and with 0
                // parameters.
                listOf(
                    "CREATE TABLE IF NOT EXISTS device (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, host TEXT, port INTEGER, type TEXT NOT NULL, hasRemarks INTEGER)",
                    "CREATE TABLE IF NOT EXISTS deviceConnect (id TEXT NOT NULL PRIMARY KEY, connectionType TEXT NOT NULL, firstConnection INTEGER NOT NULL, lastConnection INTEGER NOT NULL, category TEXT NOT NULL, roleId INTEGER NOT NULL DEFAULT -1)",
                    "CREATE TABLE IF NOT EXISTS deviceReceiveShare (id TEXT NOT NULL, connectionType TEXT NOT NULL, path TEXT NOT NULL)",
                    "CREATE TABLE IF NOT EXISTS deviceRole (id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL, comment TEXT, sortOrder INTEGER NOT NULL DEFAULT 0)",
                    "CREATE TABLE IF NOT EXISTS devicePermission (id INTEGER NOT NULL PRIMARY KEY, path TEXT NOT NULL, useAll INTEGER NOT NULL, read INTEGER NOT NULL, write INTEGER NOT NULL, remove INTEGER NOT NULL, rename INTEGER NOT NULL, sortOrder INTEGER NOT NULL DEFAULT 0, comment TEXT)",
                    "CREATE TABLE IF NOT EXISTS deviceRoleDevicePermission (deviceRoleId INTEGER NOT NULL, devicePermissionId INTEGER NOT NULL, PRIMARY KEY (deviceRoleId, devicePermissionId))",
                    "CREATE TABLE IF NOT EXISTS networkDrive (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, protocol TEXT NOT NULL, host TEXT NOT NULL, username TEXT, password TEXT, pathSeparator TEXT NOT NULL, pinned INTEGER NOT NULL DEFAULT 0, extras TEXT)",
                    "CREATE TABLE IF NOT EXISTS webRtcRoom (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, wssUrl TEXT NOT NULL, roomId TEXT NOT NULL, stunUrl TEXT, turnUrl TEXT, turnUsername TEXT, turnPassword TEXT, source TEXT NOT NULL, pinned INTEGER NOT NULL DEFAULT 0, sortOrder INTEGER NOT NULL DEFAULT 0, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)",
                    "CREATE TABLE IF NOT EXISTS drawerBookmark (name TEXT NOT NULL, type TEXT NOT NULL, path TEXT NOT NULL, icon TEXT, sort INTEGER NOT NULL DEFAULT 0)",
                    "CREATE TABLE IF NOT EXISTS fileFavorite (name TEXT NOT NULL, isDirectory INTEGER NOT NULL, isFixed INTEGER NOT NULL, path TEXT NOT NULL, mineType TEXT, size INTEGER NOT NULL, createdDate INTEGER NOT NULL, updatedDate INTEGER NOT NULL, protocol TEXT NOT NULL, protocolId INTEGER NOT NULL)",
                ).forEach { driver.execute(null, it, 0) }
                return QueryResult.Unit
            }

            override fun migrate(
                driver: SqlDriver,
                oldVersion: Long,
                newVersion: Long,
                vararg callbacks: AfterVersion,
            ): QueryResult.Value<Unit> = QueryResult.Unit
        }
    }
}

/** Base of the hand-written query classes: reads are live [Query]s, writes notify the table. */
abstract class TableQueries(driver: SqlDriver, private val table: String) : TransacterImpl(driver) {
    /**
     * The SQL text's hash is the statement identifier; the table name is the key that write later
     * notifies.
     */
    protected fun <T : Any> select(sql: String, mapper: (SqlCursor) -> T): Query<T> =
        Query(sql.hashCode(), arrayOf(table), driver, sql, mapper)

    protected fun write(sql: String, vararg args: Any?) {
        // Arguments bind by position from index 0, matching the ? marks left to right.
        driver.execute(sql.hashCode(), sql, args.size) {
            args.forEachIndexed { index, value ->
                when (value) {
                    // null is checked first because it matches none of the type checks; it binds
                    // as SQL NULL.
                    null -> bindString(index, null)
                    is Boolean -> bindBoolean(index, value)
                    is Long -> bindLong(index, value)
                    is Enum<*> -> bindString(index, value.name)
                    else -> bindString(index, value.toString())
                }
            }
        }
        // Notification comes after execute, so re-run queries see the new rows.
        notifyQueries(sql.hashCode()) { emit -> emit(table) }
    }
}

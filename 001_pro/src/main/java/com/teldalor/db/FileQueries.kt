/*
 * Stores drawer bookmarks and file favourites in two tables that have no primary key, read back as
 * live Queries in a stable order. The only writes are insert and deleteAll, so no single row can
 * be changed or removed here. Boolean and nullable text columns go through the binding rules of
 * TableQueries.write.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.ui.state.file.DrawerBookmark

class DrawerBookmarkQueries(driver: SqlDriver) : TableQueries(driver, "drawerBookmark") {
    /**
     * rowid breaks ties, so bookmarks with equal sort values come back in the order they were
     * inserted; for example, two bookmarks with sort 0 keep their insertion order.
     */
    fun selectAll(): Query<DrawerBookmark> = select("SELECT name, type, path, icon, sort FROM drawerBookmark ORDER BY sort, rowid") {
        // icon is the only column read as nullable; the other three strings and sort must be
        // non-null or the !! throws.
        DrawerBookmark(it.getString(0)!!, it.getString(1)!!, it.getString(2)!!, it.getString(3), it.getLong(4)!!)
    }

    fun insert(name: String, type: String, path: String, icon: String?, sort: Long) =
        write("INSERT INTO drawerBookmark (name, type, path, icon, sort) VALUES (?, ?, ?, ?, ?)", name, type, path, icon, sort)

    fun deleteAll() = write("DELETE FROM drawerBookmark")
}

class FileFavoriteQueries(driver: SqlDriver) : TableQueries(driver, "fileFavorite") {
    /**
     * Ordering by rowid alone returns favourites in insertion order.
     */
    fun selectAll(): Query<FileFavorite> = select(
        "SELECT name, isDirectory, isFixed, path, mineType, size, createdDate, updatedDate, protocol, protocolId FROM fileFavorite ORDER BY rowid",
    ) {
        FileFavorite(
            it.getString(0)!!, it.getBoolean(1)!!, it.getBoolean(2)!!, it.getString(3)!!, it.getString(4), it.getLong(5)!!,
            it.getLong(6)!!, it.getLong(7)!!, it.getString(8)!!, it.getLong(9)!!,
        )
    }

    fun insert(
        name: String,
        isDirectory: Boolean,
        isFixed: Boolean,
        path: String,
        mineType: String?,
        size: Long,
        createdDate: Long,
        updatedDate: Long,
        protocol: String,
        protocolId: Long,
    ) = write(
        "INSERT INTO fileFavorite (name, isDirectory, isFixed, path, mineType, size, createdDate, updatedDate, protocol, protocolId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        name, isDirectory, isFixed, path, mineType, size, createdDate, updatedDate, protocol, protocolId,
    )

    /**
     * Empties the table; rowids of later inserts can then start low again, which ordering by rowid
     * tolerates.
     */
    fun deleteAll() = write("DELETE FROM fileFavorite")
}

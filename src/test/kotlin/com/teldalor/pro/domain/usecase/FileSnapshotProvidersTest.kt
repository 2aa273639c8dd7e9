/*
 * Checks the bookmark and favorite snapshot providers against an in-memory SQLite database created
 * from the schema. read turns the table rows into a JSON snapshot and apply writes one back.
 * Reading, wiping both tables and applying must therefore give back rows equal to the ones
 * inserted, every column included. A second test applies a hand-built snapshot to show how a
 * bookmark with no sort gets one.
 */
package com.teldalor.pro.domain.usecase

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.teldalor.db.FileFavorite
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.SyncBookmarkSnapshot
import com.teldalor.pro.domain.model.SyncBookmarkSnapshotItem
import com.teldalor.ui.state.file.DrawerBookmark
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class FileSnapshotProvidersTest {
    private val database = TeldaLorDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), TeldaLorDatabase.Schema))
    private val bookmarks = BookmarksConfigurationSnapshotProvider(database)
    private val favorites = FavoritesConfigurationSnapshotProvider(database)

    @Test
    fun bookmarksAndFavoritesSurviveReadWipeApply() = runBlocking {
        val bookmark = DrawerBookmark("Docs", "local", "/docs", "folder", 2)
        val favorite = FileFavorite("a.txt", false, true, "/a.txt", "text/plain", 3, 10, 20, "smb", 4)
        database.drawerBookmarkQueries.insert(bookmark.name, bookmark.type, bookmark.path, bookmark.icon, bookmark.sort)
        with(favorite) {
            database.fileFavoriteQueries.insert(name, isDirectory, isFixed, path, mineType, size, createdDate, updatedDate, protocol, protocolId)
        }
        // Both snapshots are taken before the wipe, so apply below writes into empty tables.
        val savedBookmarks = bookmarks.read()
        val savedFavorites = favorites.read()
        database.drawerBookmarkQueries.deleteAll()
        database.fileFavoriteQueries.deleteAll()

        bookmarks.apply(savedBookmarks)
        favorites.apply(savedFavorites)

        // Comparing whole rows shows that every column, sort and protocol fields included,
        // survives the round trip.
        assertEquals(listOf(bookmark), database.drawerBookmarkQueries.selectAll().executeAsList())
        assertEquals(listOf(favorite), database.fileFavoriteQueries.selectAll().executeAsList())
    }

    @Test
    fun bookmarkWithoutSortTakesItsPosition() = runBlocking {
        // B has no sort and takes its index in the list, 1, while A keeps its explicit 5 instead
        // of its index 0.
        val snapshot = SyncBookmarkSnapshot(
            bookmarks = listOf(SyncBookmarkSnapshotItem("A", "local", "/a", sort = 5), SyncBookmarkSnapshotItem("B", "local", "/b")),
        )
        bookmarks.apply(Json.encodeToJsonElement(SyncBookmarkSnapshot.serializer(), snapshot))
        assertEquals(mapOf("A" to 5L, "B" to 1L), database.drawerBookmarkQueries.selectAll().executeAsList().associate { it.name to it.sort })
    }
}

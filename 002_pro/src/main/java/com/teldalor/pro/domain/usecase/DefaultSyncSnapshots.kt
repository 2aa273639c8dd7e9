/*
 * Turns three kinds of user configuration into JSON snapshots and back: drawer bookmarks and file
 * favourites from database tables, and the editor search history from a settings string. Each
 * read() encodes the current state, and prepareRestore decodes the incoming value at once but
 * returns a PreparedSettingsRestore whose commit only applies it when called. The database
 * providers delete every row and reinsert the snapshot inside one transaction, and they offer
 * runInTransaction so a caller can run other work in a database transaction. The settings provider
 * has no transaction, so it records the old value when it commits and gives a rollback that puts
 * that value back.
 */
package com.teldalor.pro.domain.usecase

import com.russhwolf.settings.Settings
import com.teldalor.db.FileFavorite
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.SyncBookmarkSnapshot
import com.teldalor.pro.domain.model.SyncBookmarkSnapshotItem
import com.teldalor.pro.domain.model.SyncEditorSearchHistorySnapshot
import com.teldalor.pro.domain.model.SyncFavoriteSnapshot
import com.teldalor.pro.domain.model.SyncFavoriteSnapshotItem
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Copies the fields one to one and keeps sort as stored, so a read always exports the sort values
 * that are in the table.
 */
private fun DrawerBookmark.toSyncSnapshotItem(): SyncBookmarkSnapshotItem {
    return SyncBookmarkSnapshotItem(
        name = name,
        type = type,
        path = path,
        icon = icon,
        sort = sort
    )
}

/**
 * Example: a sort of 7 stays 7, while a sort of 0 or -2 on the item at index 3 becomes 3, so
 * restored order follows the snapshot list.
 */
private fun SyncBookmarkSnapshotItem.toDrawerBookmark(sortFallback: Long): DrawerBookmark {
    return DrawerBookmark(
        name = name,
        type = type,
        path = path,
        icon = icon,
        sort = sort.takeIf { it > 0L } ?: sortFallback
    )
}

/**
 * Column isFixed maps to the item's fixed field, and mineType keeps the same spelling on both
 * sides.
 */
private fun FileFavorite.toSyncSnapshotItem(): SyncFavoriteSnapshotItem {
    return SyncFavoriteSnapshotItem(
        name = name,
        isDirectory = isDirectory,
        fixed = isFixed,
        path = path,
        mineType = mineType,
        size = size,
        createdDate = createdDate,
        updatedDate = updatedDate,
        protocol = protocol,
        protocolId = protocolId
    )
}

/** Exports the drawer bookmarks; a restore replaces them all. */
class BookmarksConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) : ConfigurationSnapshotProvider {
    // Names this provider's entry among the remote snapshot keys.
    override val key: String = SyncSnapshotKey.Bookmarks.remoteKey

    // An empty table encodes as a snapshot whose bookmarks list is empty.
    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        val bookmarks = database.drawerBookmarkQueries.selectAll().executeAsListAwait().map { it.toSyncSnapshotItem() }
        json.encodeToJsonElement(SyncBookmarkSnapshot.serializer(), SyncBookmarkSnapshot(bookmarks = bookmarks))
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        // Decoded before commit, so a malformed snapshot leaves the database as it is.
        val snapshot = json.decodeFromJsonElement(SyncBookmarkSnapshot.serializer(), value)
        // Nothing is written yet; the returned commit does the work only when the caller invokes
        // it.
        return PreparedSettingsRestore(
            commit = {
                database.transaction {
                    // The wipe shares one transaction with the inserts, so the table is replaced
                    // as a whole rather than row by row.
                    database.drawerBookmarkQueries.deleteAll()
                    // Non-positive sorts fall back to the position in the snapshot
                    snapshot.bookmarks.forEachIndexed { index, item ->
                        val bookmark = item.toDrawerBookmark(index.toLong())
                        // The arguments are positional and must keep the order of the insert
                        // query's columns.
                        database.drawerBookmarkQueries.insert(bookmark.name, bookmark.type, bookmark.path, bookmark.icon, bookmark.sort)
                    }
                }
            },
            runInTransaction = { block -> database.transaction { block() } },
        )
    }
}

/** Exports the file favourites; a restore replaces them all. */
class FavoritesConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) : ConfigurationSnapshotProvider {
    override val key: String = SyncSnapshotKey.Favorites.remoteKey

    // Runs the query off the caller's thread, the same way as the bookmark read.
    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        val favorites = database.fileFavoriteQueries.selectAll().executeAsListAwait().map { it.toSyncSnapshotItem() }
        json.encodeToJsonElement(SyncFavoriteSnapshot.serializer(), SyncFavoriteSnapshot(favorites = favorites))
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        // Decoded before commit, so a malformed snapshot leaves the database as it is.
        val snapshot = json.decodeFromJsonElement(SyncFavoriteSnapshot.serializer(), value)
        return PreparedSettingsRestore(
            commit = {
                database.transaction {
                    // Every existing favourite is removed first, so favourites missing from the
                    // snapshot are gone after the commit.
                    database.fileFavoriteQueries.deleteAll()
                    // Items are inserted in snapshot order with no fallback or deduplication, so
                    // duplicate entries are inserted twice.
                    snapshot.favorites.forEach {
                        // The positional order must match the insert query, with fixed written
                        // into the isFixed column.
                        database.fileFavoriteQueries.insert(
                            it.name, it.isDirectory, it.fixed, it.path, it.mineType, it.size,
                            it.createdDate, it.updatedDate, it.protocol, it.protocolId,
                        )
                    }
                }
            },
            runInTransaction = { block -> database.transaction { block() } },
        )
    }
}

/** Exports the editor's search history, a JSON array of strings in the settings; a restore replaces it. */
class EditorSearchHistoryConfigurationSnapshotProvider(
    private val settings: Settings,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) : ConfigurationSnapshotProvider {
    override val key: String = SyncSnapshotKey.EditorSearchHistory.remoteKey

    // A missing key reads as "[]", and a stored value that fails to decode is caught, so both give
    // an empty list.
    override suspend fun read(): JsonElement {
        // Unreadable stored history reads as none.
        val searches = runCatching { json.decodeFromString(searchesSerializer, settings.getString(EDITOR_SEARCH_HISTORY, "[]")) }
            .getOrDefault(emptyList())
        return json.encodeToJsonElement(SyncEditorSearchHistorySnapshot.serializer(), SyncEditorSearchHistorySnapshot(searches = searches))
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        // Decoded before commit, so a malformed snapshot leaves the history as it is.
        val snapshot = json.decodeFromJsonElement(SyncEditorSearchHistorySnapshot.serializer(), value)
        // Filled by commit, so rollback restores the value present just before the write rather
        // than at prepare time.
        var previous: String? = null
        // Example: if the key was absent before commit, rollback removes it; if it held a list,
        // rollback writes that exact string back.
        return PreparedSettingsRestore(
            commit = {
                previous = settings.getStringOrNull(EDITOR_SEARCH_HISTORY)
                settings.putString(EDITOR_SEARCH_HISTORY, json.encodeToString(searchesSerializer, snapshot.searches))
            },
            rollback = { previous?.let { settings.putString(EDITOR_SEARCH_HISTORY, it) } ?: settings.remove(EDITOR_SEARCH_HISTORY) },
        )
    }
}

/**
 * The settings key under which the history is stored as a JSON array string.
 */
private const val EDITOR_SEARCH_HISTORY = "app.editor.searchHistory"

/**
 * Used by both read and commit, so the stored string keeps the same list-of-strings format.
 */
private val searchesSerializer = ListSerializer(String.serializer())

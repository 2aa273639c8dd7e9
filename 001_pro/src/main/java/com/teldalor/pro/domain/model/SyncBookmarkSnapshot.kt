package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable

/** The drawer bookmarks, in their order. */
@Serializable
data class SyncBookmarkSnapshot(
    val version: Int = 1,
    val bookmarks: List<SyncBookmarkSnapshotItem> = emptyList(),
)

/** The file favourites. */
@Serializable
data class SyncFavoriteSnapshot(
    val version: Int = 1,
    val favorites: List<SyncFavoriteSnapshotItem> = emptyList(),
)

/** The editor's recent searches, in the order the editor keeps them. */
@Serializable
data class SyncEditorSearchHistorySnapshot(
    val version: Int = 1,
    val searches: List<String> = emptyList(),
)

package com.teldalor.pro.domain.usecase

/**
 * Each remoteKey must equal the matching provider's key.
 */
internal enum class SyncSnapshotKey(val remoteKey: String, val category: ManualSyncCategory) {
    Bookmarks("app.bookmarks.snapshot", ManualSyncCategory.Bookmarks),
    Favorites("app.favorites.snapshot", ManualSyncCategory.Favorites),
    EditorSearchHistory("app.editorSearchHistory.snapshot", ManualSyncCategory.EditorSearchHistory),
    Devices("app.devices.snapshot", ManualSyncCategory.Devices),
    Roles("app.roles.snapshot", ManualSyncCategory.Roles),
    Networks("app.networks.snapshot", ManualSyncCategory.Networks),
    WebRtc("app.webRtcRooms.snapshot", ManualSyncCategory.WebRtc),
    SyncTasks("app.syncTasks.snapshot", ManualSyncCategory.SyncTasks);

    companion object {
        /**
         * Returns null for an unrecognized key. Only the first match is returned, so remote keys
         * must stay unique.
         */
        fun fromRemoteKey(key: String): SyncSnapshotKey? = entries.firstOrNull { it.remoteKey == key }
    }
}

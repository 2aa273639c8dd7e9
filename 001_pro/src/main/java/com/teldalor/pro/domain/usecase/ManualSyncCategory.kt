package com.teldalor.pro.domain.usecase

/** The kinds of data the manual sync page offers, in the order it shows them. */
enum class ManualSyncCategory {
    Bookmarks,
    Favorites,
    EditorSearchHistory,
    Devices,
    Roles,
    Settings,
    Networks,
    WebRtc,
    SyncTasks,
}

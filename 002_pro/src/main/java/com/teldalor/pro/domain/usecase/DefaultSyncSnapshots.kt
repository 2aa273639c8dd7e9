package com.teldalor.pro.domain.usecase

import com.teldalor.db.FileFavorite
import com.teldalor.pro.domain.model.SyncBookmarkSnapshotItem
import com.teldalor.pro.domain.model.SyncFavoriteSnapshotItem
import com.teldalor.ui.state.file.DrawerBookmark

private fun DrawerBookmark.toSyncSnapshotItem(): SyncBookmarkSnapshotItem {
    return SyncBookmarkSnapshotItem(
        name = name,
        type = type,
        path = path,
        icon = icon,
        sort = sort
    )
}

private fun SyncBookmarkSnapshotItem.toDrawerBookmark(sortFallback: Long): DrawerBookmark {
    return DrawerBookmark(
        name = name,
        type = type,
        path = path,
        icon = icon,
        sort = sort.takeIf { it > 0L } ?: sortFallback
    )
}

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

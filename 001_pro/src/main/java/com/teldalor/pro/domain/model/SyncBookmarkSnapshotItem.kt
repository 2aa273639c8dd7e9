/*
 * Serializable items of the bookmark and favourite snapshots. Their optional fields have defaults,
 * so sparser JSON still decodes.
 */
package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable

/**
 * icon decodes as null and sort as 0 when missing.
 */
@Serializable
data class SyncBookmarkSnapshotItem(
    val name: String,
    val type: String,
    val path: String,
    val icon: String? = null,
    val sort: Long = 0,
)

/**
 * Mirrors FileFavorite field by field, with its isFixed named fixed here.
 */
@Serializable
data class SyncFavoriteSnapshotItem(
    val name: String,
    val isDirectory: Boolean,
    val fixed: Boolean = false,
    val path: String,
    val mineType: String? = null,
    val size: Long = 0,
    val createdDate: Long = 0,
    val updatedDate: Long = 0,
    val protocol: String,
    val protocolId: Long,
)

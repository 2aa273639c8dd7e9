/*
 * Serializable snapshot of roles, device permissions and the links between them. The links point
 * at roles and permissions by id, so ids have to match across the three lists.
 */
package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable

/**
 * When the JSON leaves them out, comment decodes as null and sortOrder as 0.
 */
@Serializable
data class RoleSnapshotItem(val id: Long, val name: String, val comment: String? = null, val sortOrder: Long = 0)

/**
 * Only sortOrder and comment have defaults; every flag from useAll to rename must be present.
 */
@Serializable
data class DevicePermissionSnapshotItem(
    val id: Long,
    val path: String,
    val useAll: Boolean,
    val read: Boolean,
    val write: Boolean,
    val remove: Boolean,
    val rename: Boolean,
    val sortOrder: Long = 0,
    val comment: String? = null,
)

/**
 * The pair of ids ties one RoleSnapshotItem to one DevicePermissionSnapshotItem.
 */
@Serializable
data class RolePermissionLinkSnapshotItem(val deviceRoleId: Long, val devicePermissionId: Long)

/** Roles, permissions and the links between them, keeping their IDs. */
@Serializable
data class RoleConfigurationSnapshot(
    val version: Int = 1,
    val roles: List<RoleSnapshotItem> = emptyList(),
    val permissions: List<DevicePermissionSnapshotItem> = emptyList(),
    val rolePermissions: List<RolePermissionLinkSnapshotItem> = emptyList(),
)

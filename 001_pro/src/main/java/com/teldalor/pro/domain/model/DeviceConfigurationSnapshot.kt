/*
 * Serializable snapshot of saved devices, their connections and receive shares. version defaults
 * to 1 and every list to empty, so JSON that leaves any of them out still decodes.
 */
package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable

/**
 * Only hasRemarks has a default; a device missing any other field fails to decode.
 */
@Serializable
data class DeviceSnapshotItem(
    val id: String,
    val name: String,
    val host: String,
    val port: Long,
    val type: String,
    val hasRemarks: Boolean = false,
)

/** Saved devices, their connections and receive shares as one snapshot. */
@Serializable
data class DeviceConfigurationSnapshot(
    val version: Int = 1,
    val devices: List<DeviceSnapshotItem> = emptyList(),
    val connections: List<DeviceConnectionSnapshotItem> = emptyList(),
    val receiveShares: List<DeviceReceiveShareSnapshotItem> = emptyList(),
)

/*
 * Holds one received share's id, connection type and path as a value that kotlinx.serialization
 * can encode and decode.
 */
package com.teldalor.pro.domain.model

import com.teldalor.data.main.device.DeviceConnectType
import kotlinx.serialization.Serializable

@Serializable
data class DeviceReceiveShareSnapshotItem(
    val id: String,
    val connectionType: DeviceConnectType,
    val path: String,
)

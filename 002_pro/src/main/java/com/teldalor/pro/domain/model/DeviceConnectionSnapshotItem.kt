/*
 * Holds one device's connection record, its type, category, first and last connection times and
 * role id, as serializable data.
 */
package com.teldalor.pro.domain.model

import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing roleId takes the default of -1.
 */
@Serializable
data class DeviceConnectionSnapshotItem(
    val id: String,
    val connectionType: DeviceConnectType,
    val firstConnection: Long,
    val lastConnection: Long,
    val category: DeviceCategory,
    val roleId: Long = -1
)

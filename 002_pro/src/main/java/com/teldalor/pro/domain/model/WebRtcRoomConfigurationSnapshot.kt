/*
 * Serializable holder of room snapshot items with a version; defaults let decoding succeed when
 * either key is absent.
 */
package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class WebRtcRoomConfigurationSnapshot(
    val version: Int = 1,
    val rooms: List<WebRtcRoomSnapshotItem> = emptyList()
)

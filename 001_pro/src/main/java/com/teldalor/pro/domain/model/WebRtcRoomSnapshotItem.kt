package com.teldalor.pro.domain.model

import com.teldalor.data.main.webrtc.WebRtcRoomSource
import kotlinx.serialization.Serializable

/** One room; the TURN password stays encrypted with the data key. */
@Serializable
data class WebRtcRoomSnapshotItem(
    val name: String,
    val wssUrl: String,
    val roomId: String,
    val stunUrl: String? = null,
    val turnUrl: String? = null,
    val turnUsername: String? = null,
    val encryptedTurnPassword: String? = null,
    val source: WebRtcRoomSource = WebRtcRoomSource.Custom,
    val pinned: Boolean = false,
    val sortOrder: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
)

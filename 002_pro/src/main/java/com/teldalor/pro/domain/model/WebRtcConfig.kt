package com.teldalor.pro.domain.model

import kotlinx.serialization.json.JsonElement

/** One WebRTC configuration stored for the account; value keeps its JSON shape. */
data class WebRtcConfig(
    val id: String,
    val name: String,
    val value: JsonElement,
)

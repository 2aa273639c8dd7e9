/*
 * Serializable record whose JsonElement value carries any JSON shape, including JsonNull, untyped.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SettingSaveRequest(
    val type: String,
    val targetId: String,
    val key: String,
    val value: JsonElement
)

/*
 * Pairs a setting key with an untyped JSON value; updatedAt defaults to null when not given.
 */
package com.teldalor.pro.domain.model

import kotlinx.serialization.json.JsonElement

data class DeviceSettingEntry(
    val key: String,
    val value: JsonElement,
    val updatedAt: Long? = null,
)

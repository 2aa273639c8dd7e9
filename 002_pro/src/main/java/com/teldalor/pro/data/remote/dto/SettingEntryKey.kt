/*
 * Serializable triple of strings; data-class equality lets it key lookups.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingEntryKey(
    val type: String,
    val targetId: String,
    val key: String
)

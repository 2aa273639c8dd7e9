/*
 * Wraps a list of SettingEntryKey values into one serializable request body.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingBatchDeleteRequest(val items: List<SettingEntryKey>)

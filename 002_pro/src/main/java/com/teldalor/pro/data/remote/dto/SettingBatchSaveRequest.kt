/*
 * Wraps a list of SettingSaveRequest values into one serializable request body.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SettingBatchSaveRequest(val items: List<SettingSaveRequest>)

/*
 * Serializable result holding a success flag, a status string and a version number; absent fields
 * take their defaults.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackOperationDataDto(
    val success: Boolean = false,
    val status: String = "",
    val version: Int = 0
)

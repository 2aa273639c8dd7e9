/*
 * Serializable list of feedback summaries plus a total count; absent fields default to an empty
 * list and zero.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackListDataDto(
    val list: List<FeedbackSummaryDto> = emptyList(),
    val total: Int = 0
)

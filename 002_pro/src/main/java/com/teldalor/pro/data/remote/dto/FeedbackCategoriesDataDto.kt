/*
 * Holds the decoded feedback categories; a missing list field decodes to an empty list.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackCategoriesDataDto(
    val list: List<FeedbackCategoryDto> = emptyList()
)

/*
 * Holds one feedback category's key and label; each missing field decodes to an empty string.
 */
package com.teldalor.pro.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackCategoryDto(
    val key: String = "",
    val label: String = ""
)

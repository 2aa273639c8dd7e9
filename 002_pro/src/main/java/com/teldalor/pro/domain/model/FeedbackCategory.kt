/*
 * A feedback category, as a key paired with its label.
 */
package com.teldalor.pro.domain.model

data class FeedbackCategory(
    val key: String,
    val label: String,
)

package com.teldalor.pro.domain.model

/** Outcome of an action on a case: the case's status and revision after it. */
data class FeedbackOperationResult(
    val success: Boolean,
    val status: String,
    val version: Int,
)

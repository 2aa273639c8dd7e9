package com.teldalor.pro.domain.model

/** totalBytes is null when the length is not known. */
data class FeedbackTransferProgress(
    val transferredBytes: Long,
    val totalBytes: Long?,
)

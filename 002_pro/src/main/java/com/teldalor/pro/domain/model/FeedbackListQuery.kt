package com.teldalor.pro.domain.model

/** Null or blank filters are left out; pages are 1-based. */
data class FeedbackListQuery(
    val type: String? = null,
    val platform: String? = null,
    val startTimeEpochSeconds: Long? = null,
    val endTimeEpochSeconds: Long? = null,
    val page: Int = 1,
    val pageSize: Int = 20,
)

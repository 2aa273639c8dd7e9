package com.teldalor.pro.presentation.screen.feedback

/**
 * Null fields mean unfiltered. For example, a type plus only a start time gives activeCount 2, and
 * the maximum is 3.
 */
data class FeedbackTicketFilterSelection(
    val type: String? = null,
    val platform: String? = null,
    val startTimeEpochSeconds: Long? = null,
    val endTimeEpochSeconds: Long? = null,
) {
    // Start and end time together count as a single active filter.
    val activeCount: Int
        get() = listOfNotNull(
            type,
            platform,
            if (startTimeEpochSeconds == null && endTimeEpochSeconds == null) null else "time",
        ).size
}

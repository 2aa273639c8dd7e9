/*
 * Holds the character caps for feedback supplements and withdrawal reasons.
 */
@file:JvmName("FeedbackTicketDetailViewModelKt")

package com.teldalor.pro.presentation.screen.feedback

const val MaxFeedbackSupplementLength = 4_000

const val MaxFeedbackWithdrawalReasonLength = 1_000

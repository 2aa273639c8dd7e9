/*
 * Pairs a status tone with the message text shown as section feedback.
 */
package com.teldalor.pro.presentation.screen.profile

import com.teldalor.pro.core.ui.components.AuthStatusTone

data class SectionFeedback(
    val tone: AuthStatusTone,
    val text: String
)

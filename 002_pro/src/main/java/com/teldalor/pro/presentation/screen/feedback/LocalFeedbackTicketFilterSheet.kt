/*
 * Composition local holding an optional filter sheet, null unless a provider supplies one.
 */
@file:JvmName("FeedbackTicketFilterSheetKt")

package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.runtime.staticCompositionLocalOf

val LocalFeedbackTicketFilterSheet = staticCompositionLocalOf<FeedbackTicketFilterSheet?> {
    null
}

/*
 * Contract for a composable sheet that shows a filter selection and reports edits and dismissal
 * through callbacks.
 */
package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.runtime.Composable

interface FeedbackTicketFilterSheet {
    @Composable
    fun Content(
        selection: FeedbackTicketFilterSelection,
        onSelectionChange: (FeedbackTicketFilterSelection) -> Unit,
        onDismiss: () -> Unit,
    )
}

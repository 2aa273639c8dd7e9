/*
 * Runs an attachment transfer block and records its outcome in state. Cancellation marks an active
 * transfer Cancelled. Any other throwable fails the transfer. Finally, attachmentTransferJob is
 * cleared only if this coroutine still owns it.
 */
package com.teldalor.pro.presentation.screen.feedback

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update

import strings.AppStrings

internal suspend fun FeedbackTicketDetailViewModel.startAttachmentTransferJob(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        // Cancellation marks an active transfer as cancelled and is not propagated.
        _state.update { state ->
            val transfer = state.attachmentTransfer
            // A missing or inactive transfer leaves the state unchanged.
            if (transfer?.isActive == true) {
                state.copy(
                    attachmentTransfer = transfer.copy(
                        phase = FeedbackAttachmentTransferPhase.Cancelled,
                        cancelRequested = true,
                    ),
                )
            } else {
                state
            }
        }
    } catch (error: Throwable) {
        // Cancellation is caught first, so only other errors reach this branch. A null message
        // falls back to the generic failure string.
        failTransfer(error.message ?: AppStrings.ui_operation_failed)
    } finally {
        val currentJob = currentCoroutineContext()[Job.Key]
        if (attachmentTransferJob === currentJob) attachmentTransferJob = null
    }
}

package com.teldalor.pro.presentation.screen.feedback

import com.teldalor.pro.domain.model.FeedbackCase

/** The request a ticket's detail pane is running; null while idle. */
enum class FeedbackDetailOperation {
    MarkRead,
    Update,
    Delete,
    Supplement,
    Withdraw,
    DeleteAttachment,
}

sealed interface FeedbackDetailEffect {
    /** The ticket changed on the server, so the list should reload. */
    data object Changed : FeedbackDetailEffect

    /** The ticket is gone; the pane should close. */
    data object Deleted : FeedbackDetailEffect
}

enum class FeedbackAttachmentTransferPhase {
    Transferring,
    Completed,
    Cancelled,
    Failed,
}

/** One attachment upload or download; downloads carry the attachment they read. */
data class FeedbackAttachmentTransfer(
    val fileName: String,
    val upload: Boolean,
    val phase: FeedbackAttachmentTransferPhase = FeedbackAttachmentTransferPhase.Transferring,
    val transferredBytes: Long = 0L,
    val totalBytes: Long? = null,
    val cancelRequested: Boolean = false,
    val failureMessage: String? = null,
) {
    val isActive: Boolean
        get() = phase == FeedbackAttachmentTransferPhase.Transferring
}

/**
 * errorMessage is a failed first load (nothing to show); message is a notice shown over a loaded
 * ticket.
 */
data class FeedbackTicketDetailUiState(
    val uuid: String,
    val ticket: FeedbackCase? = null,
    val isLoading: Boolean = false,
    val operation: FeedbackDetailOperation? = null,
    val errorMessage: String? = null,
    val message: String? = null,
    val editContent: String = "",
    val supplementContent: String = "",
    val withdrawalReason: String = "",
    val attachmentTransfer: FeedbackAttachmentTransfer? = null,
) {
    val isBusy: Boolean
        get() = operation != null || attachmentTransfer?.isActive == true
}

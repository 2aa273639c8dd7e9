/*
 * Turns raw ticket and transfer values into display text: wire types map to localized labels,
 * server statuses are reformatted, byte counts get 1024-based units, and a transfer's phase picks
 * a message.
 */
package com.teldalor.pro.presentation.screen.feedback

import strings.AppStrings

/** The label of a ticket type's wire value; an unknown type shows as sent. */
internal fun feedbackTypeLabel(type: String?): String = when (type) {
    "bug" -> AppStrings.ui_feedback_type_bug
    "suggestion" -> AppStrings.ui_feedback_type_suggestion
    "other" -> AppStrings.ui_feedback_type_other
    else -> type.orEmpty()
}

/** The server's status, "waiting_user" shown as "Waiting user". */
internal fun feedbackStatusLabel(status: String?): String? =
    status?.takeIf { it.isNotBlank() }?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }

/**
 * Uses the default locale, so the decimal separator may vary. Example: 1536 gives 1.5 KB, 1048576
 * gives 1.0 MB and 1023 gives 1023 B.
 */
internal fun feedbackSizeText(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * An upload and a download in progress differ only in the verb; a failure shows its own message
 * when the transfer has one.
 */
internal fun feedbackTransferPhaseLabel(transfer: FeedbackAttachmentTransfer): String = when (transfer.phase) {
    FeedbackAttachmentTransferPhase.Transferring ->
        if (transfer.upload) AppStrings.ui_feedback_transfer_uploading else AppStrings.ui_feedback_transfer_downloading
    FeedbackAttachmentTransferPhase.Completed -> AppStrings.ui_feedback_transfer_completed
    FeedbackAttachmentTransferPhase.Cancelled -> AppStrings.ui_feedback_transfer_cancelled
    FeedbackAttachmentTransferPhase.Failed -> transfer.failureMessage ?: AppStrings.ui_feedback_transfer_failed
}

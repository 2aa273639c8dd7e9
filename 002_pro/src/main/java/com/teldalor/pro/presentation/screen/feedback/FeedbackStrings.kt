package com.teldalor.pro.presentation.screen.feedback

// No AppStrings keys exist for these yet; each name is the key proposed for AppStrings.
internal object FeedbackStrings {
    const val ui_feedback_title = "Feedback"
    const val ui_feedback_description = "Tell us about a problem or an idea. We reply in your tickets."
    const val ui_feedback_category = "Category"
    const val ui_feedback_content = "Description"
    const val ui_feedback_content_required = "Please describe your feedback"
    const val ui_feedback_contact = "Contact (optional)"
    const val ui_feedback_contact_hint = "Email or phone"
    const val ui_feedback_add_attachment = "Add attachment"
    const val ui_feedback_remove_attachment = "Remove attachment"
    const val ui_feedback_submit = "Submit"
    const val ui_feedback_submitting = "Submitting"
    const val ui_feedback_submitted = "Thank you, your feedback was submitted"
    const val ui_feedback_submit_another = "Submit another"
    const val ui_feedback_view_ticket = "View ticket"
    const val ui_feedback_my_tickets = "My tickets"
    const val ui_feedback_tickets = "Support tickets"
    const val ui_feedback_ticket = "Ticket"
    const val ui_feedback_no_tickets = "No tickets yet"
    const val ui_feedback_select_ticket = "Select a ticket"
    const val ui_feedback_sign_in_required = "Please sign in to see your tickets"
    const val ui_feedback_filter = "Filter"
    const val ui_feedback_filter_type = "Type"
    const val ui_feedback_filter_platform = "Platform"
    const val ui_feedback_filter_time = "Time"
    const val ui_feedback_filter_any = "Any"
    const val ui_feedback_last_7_days = "Last 7 days"
    const val ui_feedback_last_30_days = "Last 30 days"
    const val ui_feedback_type_bug = "Bug"
    const val ui_feedback_type_suggestion = "Suggestion"
    const val ui_feedback_type_other = "Other"
    const val ui_feedback_delete_ticket = "Delete ticket"
    const val ui_feedback_delete_confirm = "Delete this ticket? This cannot be undone."
    const val ui_feedback_save_changes = "Save changes"
    const val ui_feedback_reply = "Reply"
    const val ui_feedback_supplements = "Supplements"
    const val ui_feedback_supplement = "Add information"
    const val ui_feedback_add_supplement = "Send"
    const val ui_feedback_attachments = "Attachments"
    const val ui_feedback_download = "Download"
    const val ui_feedback_delete_attachment = "Delete attachment"
    const val ui_feedback_withdraw_reason = "Reason for withdrawal (optional)"
    const val ui_feedback_withdraw = "Withdraw ticket"
    const val ui_feedback_withdraw_confirm = "Withdraw this ticket?"
    const val ui_feedback_transfer_uploading = "Uploading"
    const val ui_feedback_transfer_downloading = "Downloading"
    const val ui_feedback_transfer_completed = "Done"
    const val ui_feedback_transfer_cancelled = "Cancelled"
    const val ui_feedback_transfer_failed = "Failed"
}

/** The label of a ticket type's wire value; an unknown type shows as sent. */
internal fun feedbackTypeLabel(type: String?): String = when (type) {
    "bug" -> FeedbackStrings.ui_feedback_type_bug
    "suggestion" -> FeedbackStrings.ui_feedback_type_suggestion
    "other" -> FeedbackStrings.ui_feedback_type_other
    else -> type.orEmpty()
}

/** The server's status, "waiting_user" shown as "Waiting user". */
internal fun feedbackStatusLabel(status: String?): String? =
    status?.takeIf { it.isNotBlank() }?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }

internal fun feedbackSizeText(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

internal fun feedbackTransferPhaseLabel(transfer: FeedbackAttachmentTransfer): String = when (transfer.phase) {
    FeedbackAttachmentTransferPhase.Transferring ->
        if (transfer.upload) FeedbackStrings.ui_feedback_transfer_uploading else FeedbackStrings.ui_feedback_transfer_downloading
    FeedbackAttachmentTransferPhase.Completed -> FeedbackStrings.ui_feedback_transfer_completed
    FeedbackAttachmentTransferPhase.Cancelled -> FeedbackStrings.ui_feedback_transfer_cancelled
    FeedbackAttachmentTransferPhase.Failed -> transfer.failureMessage ?: FeedbackStrings.ui_feedback_transfer_failed
}

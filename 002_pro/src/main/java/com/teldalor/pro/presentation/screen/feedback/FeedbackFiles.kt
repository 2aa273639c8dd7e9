package com.teldalor.pro.presentation.screen.feedback

import com.teldalor.pro.domain.model.FeedbackUpload
import com.teldalor.pro.domain.model.SUPPORTED_FEEDBACK_ATTACHMENT_EXTENSIONS
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import strings.AppStrings

/** Attachments above this size are refused before they are read. */
private const val MaxFeedbackAttachmentBytes = 10L * 1024 * 1024

/**
 * Lets the user choose one attachment. Null when nothing was chosen; a failure carries the message
 * to show (too large, unreadable).
 */
internal fun pickFeedbackUpload(): Result<FeedbackUpload?> = runCatching {
    val dialog = FileDialog(null as Frame?, AppStrings.ui_feedback_add_attachment, FileDialog.LOAD)
    dialog.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in SUPPORTED_FEEDBACK_ATTACHMENT_EXTENSIONS }
    dialog.isVisible = true
    val name = dialog.file ?: return@runCatching null
    val file = File(dialog.directory, name)
    if (file.length() > MaxFeedbackAttachmentBytes) error(AppStrings.ui_feedback_attachment_limit)
    FeedbackUpload(fileName = file.name, bytes = file.readBytes())
}

/** Lets the user choose where a download is written, proposing suggestedName. */
internal fun pickFeedbackDownloadDestination(suggestedName: String): File? {
    val dialog = FileDialog(null as Frame?, suggestedName, FileDialog.SAVE)
    dialog.file = suggestedName
    dialog.isVisible = true
    return dialog.file?.let { File(dialog.directory, it) }
}

/** A time as the server formats it; blank shows nothing. */
internal fun feedbackTimeText(value: String?): String? = value?.takeIf { it.isNotBlank() }

package com.teldalor.pro.presentation.screen.profile

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import strings.AppStrings

/** The picture files the picker offers, each with its content type. */
private val AvatarPictureTypes = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "bmp" to "image/bmp")

/**
 * Lets the user choose one picture in a file dialog. A file that cannot be read, or is larger
 * than the request allows, fails with a message.
 */
object DesktopAvatarPicturePicker : AvatarPicturePicker {
    override fun request(maxOutputBytes: Long, onOutcome: (AvatarPictureOutcome) -> Unit) {
        val dialog = FileDialog(null as Frame?, AppStrings.ui_choose_avatar, FileDialog.LOAD)
        dialog.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in AvatarPictureTypes }
        dialog.isVisible = true
        val name = dialog.file ?: return onOutcome(AvatarPictureOutcome.Cancelled)
        val file = File(dialog.directory, name)
        val type = AvatarPictureTypes[name.substringAfterLast('.', "").lowercase()]
        val bytes = file.takeIf { it.length() <= maxOutputBytes }?.let { runCatching(it::readBytes).getOrNull() }
        onOutcome(
            if (bytes == null || type == null) AvatarPictureOutcome.Failed(AppStrings.ui_avatar_picture_unreadable)
            else AvatarPictureOutcome.Delivered(DeliveredAvatarPicture(bytes, type)),
        )
    }
}

package com.teldalor.pro.presentation.screen.profile

internal interface AvatarPicturePicker {
    /**
     * maxOutputBytes is the byte limit passed on for the delivered picture.
     */
    fun request(maxOutputBytes: Long, onOutcome: (AvatarPictureOutcome) -> Unit)
}

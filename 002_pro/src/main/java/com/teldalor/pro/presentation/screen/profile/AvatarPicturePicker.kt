package com.teldalor.pro.presentation.screen.profile

/**
 * Starts one platform image-picker request and reports its result through [onOutcome].
 */
public fun interface AvatarPicturePicker {
    /**
     * The result comes through onOutcome rather than a return value.
     */
    public fun request(maxOutputBytes: Long, onOutcome: (AvatarPictureOutcome) -> Unit)
}

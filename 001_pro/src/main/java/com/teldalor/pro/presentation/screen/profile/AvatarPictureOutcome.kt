package com.teldalor.pro.presentation.screen.profile

/**
 * Cancelled is kept apart from Failed so that dismissing the picker carries no message.
 */
sealed interface AvatarPictureOutcome {
    data class Delivered(val picture: DeliveredAvatarPicture) : AvatarPictureOutcome

    data object Cancelled : AvatarPictureOutcome

    data class Failed(val message: String) : AvatarPictureOutcome
}

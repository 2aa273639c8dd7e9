package com.teldalor.pro.presentation.screen.profile

/**
 * Result of one avatar picture request.
 */
public sealed interface AvatarPictureOutcome {
    /**
     * The selected picture.
     */
    public data class Delivered(
        val picture: DeliveredAvatarPicture,
    ) : AvatarPictureOutcome

    /**
     * Ends the request with neither a picture nor a message.
     */
    public data object Cancelled : AvatarPictureOutcome

    /**
     * The request failed; [message] describes why.
     */
    public data class Failed(
        val message: String,
    ) : AvatarPictureOutcome
}

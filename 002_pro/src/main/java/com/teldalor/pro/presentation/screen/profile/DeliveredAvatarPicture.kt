/*
 * Holds raw image bytes alongside the content type that describes them.
 */
package com.teldalor.pro.presentation.screen.profile

data class DeliveredAvatarPicture(
    val bytes: ByteArray,
    val contentType: String,
)

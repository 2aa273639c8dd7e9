/*
 * Raw bytes of an avatar image, with the content type they carry.
 */
package com.teldalor.pro.domain.model

data class ProfileAvatarUpload(
    val bytes: ByteArray,
    val contentType: String,
)

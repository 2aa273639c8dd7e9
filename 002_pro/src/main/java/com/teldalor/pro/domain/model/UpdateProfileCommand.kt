package com.teldalor.pro.domain.model

/**
 * 更新资料命令。
 */
data class UpdateProfileCommand(
    val name: String? = null,
    val signature: String? = null,
    val avatar: ProfileAvatarUpload? = null
)

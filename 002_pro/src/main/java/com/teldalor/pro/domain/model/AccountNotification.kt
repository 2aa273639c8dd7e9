package com.teldalor.pro.domain.model

/** A notification sent to the account. */
data class AccountNotification(
    val id: String,
    val title: String,
    val content: String,
    val status: UserNotificationStatus,
    val createdAt: String?,
)

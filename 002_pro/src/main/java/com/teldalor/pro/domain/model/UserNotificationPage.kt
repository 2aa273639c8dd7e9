/*
 * One page of account notifications, with the total count, page number and page size.
 */
package com.teldalor.pro.domain.model

data class UserNotificationPage(
    val items: List<AccountNotification>,
    val total: Int,
    val page: Int,
    val pageSize: Int
)

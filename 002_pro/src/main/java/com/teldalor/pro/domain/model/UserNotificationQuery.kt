/*
 * Query for user notifications with an optional status, defaulting to page 1 and 30 items.
 */
package com.teldalor.pro.domain.model

data class UserNotificationQuery(
    val status: UserNotificationStatus? = null,
    val page: Int = 1,
    val pageSize: Int = 30
)

/*
 * Read state of a notification; wireValue is the server's spelling of it.
 */
package com.teldalor.pro.domain.model

enum class UserNotificationStatus(val wireValue: String) {
    Unread("unread"),
    Read("read"),
}

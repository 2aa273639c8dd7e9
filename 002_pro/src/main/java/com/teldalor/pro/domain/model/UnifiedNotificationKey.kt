/*
 * Identifies a notification by its kind: Local and Announcement carry Long ids, Account carries a
 * String id.
 */
package com.teldalor.pro.domain.model

sealed interface UnifiedNotificationKey {
    data class Local(val id: Long) : UnifiedNotificationKey
    data class Announcement(val id: Long) : UnifiedNotificationKey
    data class Account(val id: String) : UnifiedNotificationKey
}

/*
 * Plain, unserializable value pairing two strings with a Long timestamp.
 */
package com.teldalor.pro.data.remote.dto

data class SettingListQuery(
    val type: String,
    val targetId: String,
    val timestamp: Long
)

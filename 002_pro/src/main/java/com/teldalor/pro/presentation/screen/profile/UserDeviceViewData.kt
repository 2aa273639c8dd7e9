/*
 * Display data for one device logged in to the user's account, including its createdAt value.
 */
package com.teldalor.pro.presentation.screen.profile

data class UserDeviceViewData(
    val id: Long,
    val deviceType: String,
    val deviceName: String,
    val deviceKey: String,
    val createdAt: Long
)

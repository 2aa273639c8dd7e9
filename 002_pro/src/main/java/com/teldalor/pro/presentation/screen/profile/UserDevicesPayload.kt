/*
 * Holds a list of user devices with a total count kept separately from the list.
 */
package com.teldalor.pro.presentation.screen.profile

data class UserDevicesPayload(
    val devices: List<UserDeviceViewData>,
    val total: Int
)

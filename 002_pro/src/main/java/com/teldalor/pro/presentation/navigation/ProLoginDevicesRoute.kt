package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 正式 Pro 桌面端设备列表页。 */
@Serializable
@SerialName("login_devices")
data object ProLoginDevicesRoute : ProRoute

package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 正式 Pro 登录页。 */
@Serializable
@SerialName("login")
data object ProLoginRoute : ProRoute

package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 待登录后继续进入的目标页面。 */
@Serializable
@SerialName("pending_login")
data class ProPendingLoginRoute(
    val destination: ProRoute
) : ProRoute

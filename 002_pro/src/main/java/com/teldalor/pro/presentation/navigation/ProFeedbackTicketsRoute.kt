package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 支持与反馈工单页面。
 *
 * initialTicketUuid 不为空时，表示进入页面后要直接打开的工单 UUID。
 */
@Serializable
@SerialName("feedback_tickets")
data class ProFeedbackTicketsRoute(
    val initialTicketUuid: String? = null
) : ProRoute

package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 正式 Pro 市场页面。 */
@Serializable
@SerialName("marketplace")
data object ProMarketplaceRoute : ProRoute

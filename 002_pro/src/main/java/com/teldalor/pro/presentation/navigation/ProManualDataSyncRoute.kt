package com.teldalor.pro.presentation.navigation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 正式 Pro 手动数据同步流程页面。 */
@Serializable
@SerialName("manual_data_sync")
data object ProManualDataSyncRoute : ProRoute

/*
 * Display data for one setting target; deviceKey and the descriptive fields are optional.
 */
package com.teldalor.pro.presentation.screen.profile

data class SettingTargetViewData(
    val id: String,
    val name: String,
    val deviceKey: String?,
    val type: String?,
    val description: String?,
    val subType: String? = null
)

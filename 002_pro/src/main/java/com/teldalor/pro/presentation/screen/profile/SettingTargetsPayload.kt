/*
 * Holds a list of setting targets with a total count kept separately from the list.
 */
package com.teldalor.pro.presentation.screen.profile

data class SettingTargetsPayload(
    val targets: List<SettingTargetViewData>,
    val total: Int
)

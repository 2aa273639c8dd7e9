/*
 * Binds one target to the use callback, giving a no-argument action that forwards it.
 */
package com.teldalor.pro.presentation.screen.profile

internal class UseTargetRequest(
    private val onUseTargetRequest: (SettingTargetViewData) -> Unit,
    private val target: SettingTargetViewData
) : () -> Unit {

    override fun invoke() {
        onUseTargetRequest(target)
    }
}

/*
 * Binds one target to the delete callback, giving a no-argument action that passes that target on.
 */
package com.teldalor.pro.presentation.screen.profile

internal class DeleteTargetRequest(
    private val onDeleteTargetRequest: (SettingTargetViewData) -> Unit,
    private val target: SettingTargetViewData
) : () -> Unit {

    override fun invoke() {
        onDeleteTargetRequest(target)
    }
}

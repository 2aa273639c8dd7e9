/*
 * Binds one target to the copy callback, giving a no-argument action that forwards it.
 */
package com.teldalor.pro.presentation.screen.profile

internal class CopyTargetRequest(
    private val onCopyTargetRequest: (SettingTargetViewData) -> Unit,
    private val target: SettingTargetViewData
) : () -> Unit {

    override fun invoke() {
        onCopyTargetRequest(target)
    }
}

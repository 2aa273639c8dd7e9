/*
 * Renders one grid cell by looking up a target by index and passing it to
 * PersonalSettingsTargetRow, along with per-target click lambdas built from the list-level request
 * callbacks.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Content of one cell in the personal settings target grid. */
class PersonalSettingsTargetGridItem(
    private val items: List<SettingTargetViewData>,
    private val activeRequestHeaderDeviceKey: String?,
    private val isActionSubmitting: Boolean,
    private val onUseTargetRequest: (SettingTargetViewData) -> Unit,
    private val onCancelUseTargetRequest: () -> Unit,
    private val onCopyTargetRequest: (SettingTargetViewData) -> Unit,
    private val onDeleteTargetRequest: (SettingTargetViewData) -> Unit
) {

    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must be within items, or this lookup throws.
        val target = items[index]
        // Every use-this-device button is disabled while any action is submitting, whichever
        // target it belongs to.
        val useThisDeviceEnabled = !isActionSubmitting
        // Keyed on both the callback and the target, so the lambda is rebuilt only when either
        // changes and the row gets the same instance across recompositions.
        val onUseThisDeviceClick = remember(onUseTargetRequest, target) {
            { onUseTargetRequest(target) }
        }
        val onCopyClick = remember(onCopyTargetRequest, target) {
            { onCopyTargetRequest(target) }
        }
        val onRemoveClick = remember(onDeleteTargetRequest, target) {
            { onDeleteTargetRequest(target) }
        }

        PersonalSettingsTargetRow(
            target = target,
            originalHeadersInUse = target.isUsingRequestHeader(activeRequestHeaderDeviceKey),
            useThisDeviceEnabled = useThisDeviceEnabled,
            onUseThisDeviceClick = onUseThisDeviceClick,
            onCancelOriginalHeaderClick = onCancelUseTargetRequest,
            onCopyClick = onCopyClick,
            onRemoveClick = onRemoveClick
        )
    }
}

/*
 * Asks the user to confirm a device removal in a snackbar, and reports the removal only after
 * that, along with whether it is the current device.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.core.ui.components.showProSnackbar

import kotlinx.coroutines.CoroutineScope

import strings.AppStrings

internal class DeviceRemoveSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val device: UserDeviceViewData,
    private val onRemoveDevice: (Long, Boolean) -> Unit,
    private val currentDeviceKey: String?
) : suspend (CoroutineScope) -> Unit {

    /**
     * Suspends until the snackbar closes, so it must be run from a coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val message = AppStrings.ui_delete_arg0.format(device.deviceName)
        val result = snackbarHostState.showProSnackbar(
            message = message,
            tone = AuthStatusTone.Error,
            actionLabel = AppStrings.ui_confirm,
            withDismissAction = true
        )
        // A dismissal or timeout reports nothing. The flag is true when the device's key equals
        // the current key.
        if (result == SnackbarResult.ActionPerformed) {
            onRemoveDevice(device.id, device.deviceKey == currentDeviceKey)
        }
    }
}

/*
 * Binds one device to the remove callback, giving a no-argument action that forwards it.
 */
package com.teldalor.pro.presentation.screen.profile

internal class DeviceRemoveRequest(
    private val onRemoveDeviceRequest: (UserDeviceViewData) -> Unit,
    private val device: UserDeviceViewData
) : () -> Unit {

    override fun invoke() {
        onRemoveDeviceRequest(device)
    }
}

/*
 * Draws one device cell of a lazy grid: it looks up the item at the index and shows a row card
 * marked as current or being removed.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class DeviceGridItemContent(
    private val items: List<Any?>,
    private val currentDeviceKey: String?,
    private val removingDeviceIds: Set<Long>,
    private val onRemoveDeviceRequest: (UserDeviceViewData) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The cast throws if the slot at this index holds anything other than a device.
        val device = items[index] as UserDeviceViewData
        val currentDevice = device.deviceKey == currentDeviceKey
        // Removal state is matched by device id, so a device is shown as removing while its id
        // stays in the set.
        val isRemoving = device.id in removingDeviceIds
        // Remembered per callback and device so the card keeps the same action across
        // recompositions.
        val onRemoveThisDevice = remember(onRemoveDeviceRequest, device) { DeviceRemoveRequest(onRemoveDeviceRequest, device) }
        DeviceRowCard(
            device = device,
            isCurrentDevice = currentDevice,
            isRemoving = isRemoving,
            onRemoveDeviceRequest = onRemoveThisDevice
        )
    }
}

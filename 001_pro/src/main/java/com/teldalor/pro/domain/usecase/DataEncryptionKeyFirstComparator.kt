/*
 * Orders entries so that the app.secrets.dataEncryptionKey entry sorts ahead of all others.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.DeviceSettingEntry

internal class DataEncryptionKeyFirstComparator : Comparator<DeviceSettingEntry> {
    /**
     * That key ranks 0 and every other key ranks 1, and equal ranks compare as 0, so a stable sort
     * keeps their relative order.
     */
    override fun compare(a: DeviceSettingEntry, b: DeviceSettingEntry): Int = compareValues(
        a.takeIf { it.key == "app.secrets.dataEncryptionKey" }?.let { 0 } ?: 1,
        b.takeIf { it.key == "app.secrets.dataEncryptionKey" }?.let { 0 } ?: 1
    )
}

/*
 * Service extension that forwards to validEncryptedConfigurations, passing a null validationKey
 * through unchanged.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.DeviceSettingEntry

internal suspend fun DeviceSettingsSyncService.validateRemoteEntries(
    encryptedEntries: List<DeviceSettingEntry>,
    validationKey: String?
): Boolean {
    return validEncryptedConfigurations(encryptedEntries, validationKey)
}

/*
 * Top-level forwarder that returns validEncryptedConfigurations for the entries, checked against
 * the encoded key.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.DeviceSettingEntry

internal suspend fun ensureRemoteEncryptionKeyValid(entries: List<DeviceSettingEntry>, encoded: String): Boolean =
    validEncryptedConfigurations(entries, encoded)

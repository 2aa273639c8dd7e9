/*
 * Runs applyRemoteEntryUnderCredentials inside the block given to
 * DataEncryptionKey.withCredentialAccess, passing every argument through unchanged, so the key
 * comparison, validation and restore there all happen within that block and its result is returned
 * as is.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.utils.DataEncryptionKey
import com.russhwolf.settings.Settings

internal suspend fun DeviceSettingsSyncService.applyRemoteEntryWithCredentials(
    scope: SettingsSyncScope,
    settings: Settings,
    entry: DeviceSettingEntry,
    revision: Long,
    remoteEncryptionKey: String?,
    dekKey: String?,
    prepared: PreparedSettingsRestore,
    entryTimestamps: MutableMap<String, Long>,
    isPending: (key: String) -> Boolean
): ApiResult<Boolean> = DataEncryptionKey.withCredentialAccess {
    applyRemoteEntryUnderCredentials(
        scope, settings, entry, revision, remoteEncryptionKey, dekKey, prepared, entryTimestamps, isPending
    )
}

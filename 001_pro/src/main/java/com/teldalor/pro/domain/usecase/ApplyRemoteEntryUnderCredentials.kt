/*
 * Applies one remote setting entry within the sync scope. It returns Success(true) when the entry
 * is restored and Success(false) when it is skipped. Privacy consent is checked first. The entry
 * must then not be pending locally and must match the recorded pending revision. The local and
 * remote encryption keys must agree and the encrypted configurations must validate. Only then is
 * the prepared restore committed, after which entry timestamps, the sync watermark and, for
 * syncable settings, the UI are updated.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.teldalor.pro.core.datastore.pendingSyncRevision
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.commitSettingsRestore
import com.teldalor.utils.DataEncryptionKey
import com.teldalor.utils.LogKit
import com.teldalor.utils.SettingsUtils
import com.russhwolf.settings.Settings
import java.util.concurrent.CancellationException
import strings.AppStrings

internal suspend fun DeviceSettingsSyncService.applyRemoteEntryUnderCredentials(
    scope: SettingsSyncScope,
    settings: Settings,
    entry: DeviceSettingEntry,
    revision: Long,
    remoteEncryptionKey: String?,
    dekKey: String?,
    prepared: PreparedSettingsRestore,
    entryTimestamps: MutableMap<String, Long>,
    isPending: (key: String) -> Boolean
): ApiResult<Boolean> = scope.withCurrent(settings) {
    if (!hasSyncPrivacyConsent(settings)) {
        return@withCurrent syncContextChanged()
    }
    // A key that is pending locally, or a revision other than the recorded one, skips the entry
    // with Success(false).
    if (!isPending(entry.key) && pendingSyncRevision(settings, entry.key) == revision) {
        val localKey = DataEncryptionKey.encodedForSync()
        // Because && binds tighter than ||, the DEK entry fails only when a local key exists and
        // differs, while an encrypted snapshot key fails on any difference, including a missing
        // local key.
        if (remoteEncryptionKey != null && (
                entry.key == dekKey && localKey != null && localKey != remoteEncryptionKey ||
                    isEncryptedSnapshotKey(entry.key) && localKey != remoteEncryptionKey
                )
        ) {
            return@withCurrent ApiResult.Failure(AppStrings.pro_sync_encryption_restore_required)
        }
        if (!validEncryptedConfigurations(listOf(entry), localKey)) {
            return@withCurrent ApiResult.Failure(AppStrings.pro_sync_credentials_unreadable)
        }
        var rollbackFailed = false
        // This is set before the commit, and if commitSettingsRestore throws without calling the
        // rollback callback, the finally block still removes it.
        settings.putBoolean("settings.sync.restoreInProgress", true)
        try {
            commitSettingsRestore(listOf(prepared)) {
                rollbackFailed = true
            }
        } finally {
            // The flag stays set when the rollback failed.
            if (!rollbackFailed) {
                settings.remove("settings.sync.restoreInProgress")
            }
        }
        recordAppliedTimestamp(entry, entryTimestamps)
        writeEntryTimestamps(settings, entryTimestamps)
        entry.updatedAt?.let { timestamp ->
            settings.putLong(
                "settings.sync.lastTimestamp",
                maxOf(settings.getLong("settings.sync.lastTimestamp", 1L), timestamp)
            )
        }
        if (SettingsUtils.syncableSettingOrNull(entry.key) != null) {
            try {
                onSettingsApplied()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                LogKit.e("\u540c\u6b65\u914d\u7f6e\u540e\u5237\u65b0\u754c\u9762\u5931\u8d25")
            }
        }
        return@withCurrent ApiResult.Success(true)
    }
    ApiResult.Success(false)
} ?: syncContextChanged()

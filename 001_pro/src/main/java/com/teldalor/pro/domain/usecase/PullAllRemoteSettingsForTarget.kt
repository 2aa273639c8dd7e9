/*
 * Pulls every remote setting stored for one target through an authorized request and restores them
 * into local settings. After the request it checks that the sync scope is still current and
 * consent still holds, records local pending revisions, and checks on the Default dispatcher that
 * the entries can be read with a key. It then hands begin and finish steps to
 * applySettingsRestore. Afterwards each change is refreshed and the service is told the settings
 * were applied, with failures there only logged.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.teldalor.pro.core.datastore.checkpointSyncMetadata
import com.teldalor.pro.core.datastore.pendingSyncRevision
import com.teldalor.pro.core.datastore.prepareSettingsSyncScope
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.utils.DataEncryptionKey
import com.teldalor.utils.LogKit
import com.russhwolf.settings.Settings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import strings.AppStrings

/** 拉取服务器全部远程设置。 */
internal suspend fun SettingsSyncScope.pullAllRemoteSettingsForTarget(
    service: DeviceSettingsSyncService,
    targetId: String,
    settings: Settings,
    onRestored: () -> Unit,
): ApiResult<JsonNull> {
    val scope = this
    // A blank or whitespace-only target fails here, before any request is sent.
    val target = targetId.trim().takeIf { it.isNotEmpty() } ?: return ApiResult.Failure(
        AppStrings.ui_this_settings_snapshot_cannot_be_used_try_another_one
    )
    val result: ApiResult<List<DeviceSettingEntry>> = service.authorizedRequest(
        scope,
        settings,
    ) { token ->
        service.apiService.pullRemoteSettings(
            token = token,
            targetId = target,
        )
    }
    // Checked after the suspended request, so a pull that outlived a scope switch or a consent
    // withdrawal is dropped instead of being applied.
    if (!scope.isCurrent(settings) || !hasSyncPrivacyConsent(settings))
        return service.syncContextChanged()
    if (result is ApiResult.Failure) return result
    val entries = (result as ApiResult.Success).data
    // Local revisions of every pulled key plus the snapshot keys, taken before the restore.
    val revisions = (entries.map { it.key } + listOf("app.networks.snapshot", "app.webRtcRooms.snapshot"))
        .associateWith { pendingSyncRevision(settings, it) }
    val key = DataEncryptionKey.encodedForSync()
    // A key carried in the pulled entries is preferred for validation, falling back to the local
    // sync key.
    val restoreKey = encryptionKeyOrNull(entries) ?: key
    val readable = withContext(Dispatchers.Default) {
        validateRemoteSettings(result, restoreKey)
    }
    if (!readable) return ApiResult.Failure(AppStrings.pro_sync_credentials_unreadable)
    val changes = service.prepareRemoteRestore(settings, entries)
    // Set by the begin step so the second begin lambda can undo the metadata checkpoint; it stays
    // null, and so does nothing, if begin never ran.
    var rollback: (() -> Unit)? = null
    val begin = PreparedSettingsRestore(
        {
            rollback = checkpointSyncMetadata(settings)
            settings.putBoolean("settings.sync.restoreInProgress", true)
        },
        { rollback?.invoke() },
    )
    val finish = PreparedSettingsRestore({
        checkNotNull(prepareSettingsSyncScope(settings, target))
        val entryTimestamps = buildMap {
            for (entry in entries) {
                recordAppliedTimestamp(entry, this)
            }
        }
        writeEntryTimestamps(settings, entryTimestamps)
        // Both sync timestamps take the newest entry's updatedAt, or 1 when there is none, for
        // example when the pull is empty.
        val nextTimestamp = maxOfUpdatedAtOrNull(entries) ?: 1L
        settings.putLong("settings.sync.lastPulledTimestamp", nextTimestamp)
        settings.putLong("settings.sync.lastTimestamp", nextTimestamp)
        onRestored()
    })
    withContext(Dispatchers.Default) { applySettingsRestore(scope, settings, key, revisions, begin, changes, finish) }
    // A failed refresh is logged so the remaining changes still refresh, but cancellation is
    // rethrown so the coroutine still stops.
    for (change in changes) {
        try {
            change.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LogKit.e("恢复配置后刷新界面失败")
        }
    }
    // A failure here is only logged, and Success is still returned because the restore has already
    // been written.
    try {
        service.onSettingsApplied()
    } catch (e: Exception) {
        LogKit.e("恢复配置后刷新界面失败")
    }
    return ApiResult.Success(JsonNull)
}

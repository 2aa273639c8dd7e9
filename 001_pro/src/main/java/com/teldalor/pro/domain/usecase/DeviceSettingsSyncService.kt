package com.teldalor.pro.domain.usecase

import com.russhwolf.settings.Settings
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.teldalor.pro.core.datastore.pendingSyncRevision
import com.teldalor.pro.core.datastore.prepareSettingsSyncScope
import com.teldalor.pro.data.remote.api.SettingApiService
import com.teldalor.pro.data.remote.dto.SettingBatchSaveRequest
import com.teldalor.pro.data.remote.dto.SettingSaveRequest
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.SettingsUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import strings.AppStrings

/**
 * Syncs this device's settings and configuration snapshots with the Pro server: plain settings
 * restore into [settings], snapshots through the [snapshots] providers. An expired access token is
 * renewed through [refreshToken] before an operation starts.
 */
class DeviceSettingsSyncService(
    val apiService: SettingApiService,
    private val settings: Settings,
    refreshToken: suspend (String) -> ApiResult<JsonElement>,
    private val snapshots: DefaultConfigurationSnapshots = DefaultConfigurationSnapshots(),
) : KoinComponent {
    private val executor = AuthorizedUserRequestExecutor(refreshToken)

    /**
     * Copies every remote setting of [targetId] to this device, as one restore, and makes that
     * target the sync target. [onRestored] runs inside the restore, after the new scope is set.
     */
    suspend fun pullAllRemoteSettings(targetId: String, onRestored: () -> Unit = {}): ApiResult<JsonNull> {
        val scope = currentScope() ?: return syncContextChanged()
        return scope.pullAllRemoteSettingsForTarget(this, targetId, settings, onRestored)
    }

    /**
     * Uploads this device's data of [categories] to the current sync target; with networks or
     * WebRTC rooms the data key goes too, so the target can read their credentials.
     */
    suspend fun uploadCategories(categories: Set<ManualSyncCategory>): ApiResult<*> {
        val scope = currentScope() ?: return syncContextChanged()
        val keys = categoryKeys(categories)
        val items = snapshots.providers.filter { it.key in keys }.map { it.key to it.read() } +
            if (ManualSyncCategory.Settings in categories) {
                settings.keys.mapNotNull(SettingsUtils::syncableSettingOrNull).mapNotNull { key -> settingJson(key)?.let { key to it } }
            } else emptyList()
        if (items.isEmpty()) return ApiResult.Success(Unit)
        return authorizedRequest(scope, settings) { token ->
            apiService.batchSave(SettingBatchSaveRequest(items.map { (key, value) -> SettingSaveRequest("device", scope.targetId, key, value) }), token)
        }
    }

    /**
     * Downloads the current sync target's data of [categories] and applies it entry by entry, the
     * data key first. Malformed entries stop it before anything is written; the first failing
     * entry stops the rest.
     */
    suspend fun downloadCategories(categories: Set<ManualSyncCategory>): ApiResult<*> {
        val scope = currentScope() ?: return syncContextChanged()
        val result = authorizedRequest(scope, settings) { token -> apiService.pullRemoteSettings(token, scope.targetId) }
        if (result !is ApiResult.Success) return result
        val keys = categoryKeys(categories)
        val entries = result.data.filter {
            it.key in keys || ManualSyncCategory.Settings in categories && SettingsUtils.syncableSettingOrNull(it.key) != null
        }.sortedWith(DataEncryptionKeyFirstComparator())
        val remoteKey = encryptionKeyOrNull(entries)
        val revisions = entries.associate { it.key to pendingSyncRevision(settings, it.key) }
        val prepared = entries.mapNotNull { entry -> prepareRemoteRestore(settings, listOf(entry)).singleOrNull()?.let { entry to it } }
        val timestamps = readEntryTimestamps(settings)
        for ((entry, restore) in prepared) {
            val applied = applyRemoteEntryWithCredentials(
                scope, settings, entry, revisions.getValue(entry.key), remoteKey, DATA_KEY_ENTRY, restore, timestamps,
            ) { false }
            if (applied !is ApiResult.Success) return applied
            if (applied.data) runCatching { restore.refresh() }
        }
        return ApiResult.Success(Unit)
    }

    /**
     * The sync scope of the current session; an expired access token is renewed first, by a request
     * that the executor retries after its refresh.
     */
    private suspend fun currentScope(): SettingsSyncScope? {
        val session = SessionManager.currentOnlineSession()
        if (session != null && session.activeTokenOrNull(currentTimestampMillis() / 1000) == null) {
            executor.execute(session, AppStrings.ui_data_synchronization, onSessionExpired = {}) { apiService.settingTargets(1, 1, it) }
        }
        return settings.prepareSettingsSyncScope()
    }

    private fun categoryKeys(categories: Set<ManualSyncCategory>): Set<String> =
        SyncSnapshotKey.entries.filter { it.category in categories }.map { it.remoteKey }.toSet() +
            if (ManualSyncCategory.Networks in categories || ManualSyncCategory.WebRtc in categories) setOf(DATA_KEY_ENTRY) else emptySet()

    private fun settingJson(key: String): JsonPrimitive? =
        settings.getStringOrNull(key)?.let(::JsonPrimitive) ?: settings.getBooleanOrNull(key)?.let(::JsonPrimitive)
            ?: settings.getLongOrNull(key)?.let(::JsonPrimitive) ?: settings.getIntOrNull(key)?.let(::JsonPrimitive)
            ?: settings.getDoubleOrNull(key)?.let(::JsonPrimitive)

    /** The account, the sync target or the consent changed while the sync ran. */
    fun syncContextChanged(): ApiResult.Failure = ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later)

    /**
     * Validates the entries and builds their restore steps, the data key first; entries that are
     * neither a known snapshot nor a syncable setting are skipped.
     */
    suspend fun prepareRemoteRestore(settings: Settings, entries: List<DeviceSettingEntry>): List<PreparedSettingsRestore> {
        val providers = snapshots.providers.associateBy { it.key }
        return entries.sortedWith(DataEncryptionKeyFirstComparator()).mapNotNull { entry ->
            providers[entry.key]?.prepareRestore(entry.value)
                ?: SettingsUtils.syncableSettingOrNull(entry.key)?.let { settingRestore(settings, it, entry.value) }
        }
    }

    /** Lets the settings screens read the restored values. */
    fun onSettingsApplied() {
        runCatching { get<SettingsState>() }.getOrNull()?.reload()
    }
}

private const val DATA_KEY_ENTRY = "app.secrets.dataEncryptionKey"

private fun readEntryTimestamps(settings: Settings): MutableMap<String, Long> = runCatching {
    Json.decodeFromString(MapSerializer(String.serializer(), Long.serializer()), settings.getString("settings.sync.entryTimestamps", "{}"))
}.getOrDefault(emptyMap()).toMutableMap()

/** Writes one setting with the type its JSON value has; rollback puts back the earlier value. */
private fun settingRestore(settings: Settings, key: String, value: JsonElement): PreparedSettingsRestore = when {
    value is JsonNull -> typedRestore(settings, key, null, settings::getStringOrNull, settings::putString)
    value !is JsonPrimitive -> typedRestore(settings, key, value.toString(), settings::getStringOrNull, settings::putString)
    value.isString -> typedRestore(settings, key, value.content, settings::getStringOrNull, settings::putString)
    value.booleanOrNull != null -> typedRestore(settings, key, value.booleanOrNull, settings::getBooleanOrNull, settings::putBoolean)
    value.longOrNull != null -> typedRestore(settings, key, value.longOrNull, settings::getLongOrNull, settings::putLong)
    else -> typedRestore(settings, key, value.doubleOrNull, settings::getDoubleOrNull, settings::putDouble)
}

private fun <T : Any> typedRestore(
    settings: Settings,
    key: String,
    value: T?,
    read: (String) -> T?,
    write: (String, T) -> Unit,
): PreparedSettingsRestore {
    var previous: T? = null
    return PreparedSettingsRestore(
        commit = {
            previous = read(key)
            if (value == null) settings.remove(key) else write(key, value)
        },
        rollback = { previous?.let { write(key, it) } ?: settings.remove(key) },
    )
}

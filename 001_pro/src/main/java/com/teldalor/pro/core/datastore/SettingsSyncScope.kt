/*
 * Ties settings-sync bookkeeping to the signed-in user and a target device.
 * prepareSettingsSyncScope builds a key from the user UUID and the trimmed target id. When the
 * stored key differs, it wipes the sync state and bumps a revision counter, then returns a scope
 * snapshot. isCurrent and withCurrent later confirm that the session, stored key and revision
 * still match before work proceeds. checkpointSyncMetadata captures the sync keys and returns a
 * closure that writes them back.
 */
@file:JvmName("SettingsSyncScopeKt")

package com.teldalor.pro.core.datastore

import com.russhwolf.settings.Settings
import com.teldalor.pro.core.network.decodeProApiHeaderOverride
import com.teldalor.pro.core.network.runtimeDeviceIdentity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

internal data class SettingsSyncScope(
    val session: AuthSessionSnapshot,
    val targetId: String,
    val key: String,
    val revision: Long,
) {
    /**
     * True only while the session is current and online and the stored key and revision are
     * unchanged; any clearSettingsSyncState call since creation bumps the revision, so this scope
     * turns false.
     */
    fun isCurrent(settings: Settings): Boolean =
        SessionManager.isCurrent(session) &&
            SessionManager.currentOnlineSession() != null &&
        settings.getStringOrNull(SyncScopeKey) == key &&
        settings.getLong(SyncScopeRevisionKey, 0L) == revision

    /**
     * The check runs inside SessionManager.withCurrent, and a stale scope yields null instead of
     * running action.
     */
    fun <T> withCurrent(
        settings: Settings,
        action: () -> T,
    ): T? = SessionManager.withCurrent(session) { if (isCurrent(settings)) action() else null }
}

private const val SyncScopeKey = "settings.sync.scope"

private const val SyncScopeRevisionKey = "settings.sync.scopeRevision"

internal const val SettingsSyncPullTimestampKey: String = "settings.sync.lastPulledTimestamp"

internal const val SettingsRestoreInProgressKey: String = "settings.sync.restoreInProgress"

/**
 * The default target is the header override's deviceKey, falling back to the runtime device key.
 * Returns null with no session snapshot, a blank user UUID, an account-management-only session, or
 * a blank target.
 */
internal fun Settings.prepareSettingsSyncScope(targetId: String = decodeProApiHeaderOverride(getString("pro.api.headerOverride", ""))?.deviceKey ?: runtimeDeviceIdentity().key): SettingsSyncScope? {
    val session = SessionManager.snapshot() ?: return null
    val userUuid = session.session.userUuid?.takeIf(String::isNotBlank) ?: return null
    if (session.session.accountManagementOnly || targetId.isBlank()) return null
    return SessionManager.withCurrent(session) {
        // A JSON array such as ["u1","d1"] keeps the two parts separable regardless of their
        // characters.
        val key = Json.encodeToString(
            ListSerializer(String.serializer()),
            listOf(userUuid, targetId.trim()),
        )
        // A new user or device clears state before storing the key, so the revision read below
        // already includes the bump.
        if (getStringOrNull(SyncScopeKey) != key) {
            clearSettingsSyncState()
            putString(SyncScopeKey, key)
        }
        SettingsSyncScope(
            session = session,
            targetId = targetId.trim(),
            key = key,
            revision = getLong(SyncScopeRevisionKey, 0L),
        )
    }
}

@JvmName("prepareSettingsSyncScopeOf")
internal fun prepareSettingsSyncScope(settings: Settings, targetId: String): SettingsSyncScope? =
    settings.prepareSettingsSyncScope(targetId)

fun Settings.clearSettingsSyncState() {
    remove(SyncScopeKey)
    // Incremented rather than removed so it only rises, going from 0 to 1 when absent and
    // outdating every earlier scope.
    putLong(SyncScopeRevisionKey, getLong(SyncScopeRevisionKey, 0L) + 1L)
    remove("settings.sync.pendingRevisions")
    remove(SettingsSyncPullTimestampKey)
    remove("settings.sync.lastTimestamp")
    remove("settings.sync.entryTimestamps")
    remove("settings.sync.pendingSettingKeys")
    remove("settings.sync.pendingSnapshotKeys")
}

@JvmName("checkpointSyncMetadataOf")
internal fun checkpointSyncMetadata(settings: Settings): () -> Unit = settings.checkpointSyncMetadata()

/**
 * Values are captured now, and the returned closure restores exactly them, including the
 * restore-in-progress flag.
 */
internal fun Settings.checkpointSyncMetadata(): () -> Unit {
    val stringKeys = listOf(
        SyncScopeKey,
        "pro.api.headerOverride",
        "settings.sync.pendingRevisions",
        "settings.sync.entryTimestamps",
        "settings.sync.pendingSettingKeys",
        "settings.sync.pendingSnapshotKeys",
    )
    val longKeys = listOf(SyncScopeRevisionKey, SettingsSyncPullTimestampKey, "settings.sync.lastTimestamp")
    val strings = stringKeys.associateWith(::getStringOrNull)
    val longs = longKeys.associateWith(::getLongOrNull)
    val recovery = getBoolean(SettingsRestoreInProgressKey, false)
    return {
        // A key that was absent at capture is removed rather than left with a later value.
        strings.forEach { (key, value) -> value?.let { putString(key, it) } ?: remove(key) }
        longs.forEach { (key, value) -> value?.let { putLong(key, it) } ?: remove(key) }
        if (recovery) putBoolean(SettingsRestoreInProgressKey, true) else remove(SettingsRestoreInProgressKey)
    }
}

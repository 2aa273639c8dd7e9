package com.teldalor.pro.core.datastore

import com.russhwolf.settings.Settings

internal data class SettingsSyncScope(
    val session: AuthSessionSnapshot,
    val targetId: String,
    val key: String,
    val revision: Long,
) {
    /**
     * Stale once the session changes, goes offline, or the stored scope key or revision moves on.
     */
    fun isCurrent(settings: Settings): Boolean =
        SessionManager.isCurrent(session) &&
            SessionManager.currentOnlineSession() != null &&
        settings.getStringOrNull("settings.sync.scope") == key &&
        settings.getLong("settings.sync.scopeRevision", 0L) == revision

    /**
     * Yields null, without running action, when stale.
     */
    fun <T> withCurrent(
        settings: Settings,
        action: () -> T,
    ): T? = SessionManager.withCurrent(session) { if (isCurrent(settings)) action() else null }
}

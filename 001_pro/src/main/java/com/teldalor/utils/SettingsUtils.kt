package com.teldalor.utils

object SettingsUtils {
    /**
     * Keys that belong to this installation alone: sync bookkeeping, keys, session, consent, the
     * task store, and the "app." snapshots and secrets, which sync through their own providers.
     */
    private val localOnlyPrefixes = listOf("settings.sync.", "settings.crypto.", "pro.", "privacy.", "auth.", "sync.", "app.")

    /** The key when it names an app setting that syncs between devices, else null. */
    fun syncableSettingOrNull(key: String): String? =
        key.trim().takeIf { it.isNotEmpty() && localOnlyPrefixes.none(it::startsWith) }
}

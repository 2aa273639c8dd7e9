/*
 * Works out which key identifies a setting target for request headers, and whether it matches the
 * active key.
 */
package com.teldalor.pro.presentation.screen.profile

/**
 * Uses the trimmed deviceKey, or the trimmed id if that key is null or blank. Both blank gives
 * null. Example: deviceKey " ", id " a1 " gives "a1".
 */
internal fun SettingTargetViewData.requestHeaderDeviceKey(): String? {
    return deviceKey?.trim()?.takeIf { it.isNotEmpty() }
        ?: id.trim().takeIf { it.isNotEmpty() }
}

internal fun SettingTargetViewData.isUsingRequestHeader(activeRequestHeaderDeviceKey: String?): Boolean {
    // A null or blank active key always yields false, so nothing matches it.
    val activeDeviceKey = activeRequestHeaderDeviceKey?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    return requestHeaderDeviceKey() == activeDeviceKey
}

/*
 * Stores sync consent as the current online user's UUID, so consent counts only while that same
 * user is signed in.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.datastore.SessionManager
import com.russhwolf.settings.Settings

private const val SyncConsentKey = "privacy.syncConsent.v1.1"

fun hasSyncPrivacyConsent(settings: Settings): Boolean {
    // Having no online session, or a blank UUID, counts as no consent.
    val owner = SessionManager.currentOnlineSession()?.userUuid?.takeIf(String::isNotBlank)
        ?: return false
    return settings.getStringOrNull(SyncConsentKey) == owner
}

fun setSyncPrivacyConsent(settings: Settings, accepted: Boolean) {
    val owner = SessionManager.currentOnlineSession()?.userUuid?.takeIf(String::isNotBlank)
    // Declining, or accepting while no user is signed in, removes the stored consent.
    if (accepted && owner != null) settings.putString(SyncConsentKey, owner)
    else settings.remove(SyncConsentKey)
}

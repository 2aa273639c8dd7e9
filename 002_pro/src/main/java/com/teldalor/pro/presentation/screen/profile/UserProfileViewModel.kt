package com.teldalor.pro.presentation.screen.profile

import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.withUserProfileSnapshot

/**
 * Writes the fetched profile into the stored session, but only when that session still belongs to
 * the account the request was made for.
 */
fun syncUserProfileToSession(
    profile: UserProfileViewData,
    requestSession: AuthSession?
) {
    val activeSession = SessionManager.currentSession() ?: return
    // Drops the update when another account is now active, so one account's profile is never
    // written onto another's session.
    val sameAccount = activeSession.takeIf { it.isSameAccountAs(requestSession) } ?: return
    SessionManager.update(
        sameAccount.withUserProfileSnapshot(
            name = profile.name,
            email = profile.email,
            avatar = profile.avatar
        )
    )
}

/**
 * Compares the strongest identifiers first: user UUID, then case-insensitive email. Tokens are
 * checked only when neither identifier is present on both sessions.
 */
private fun AuthSession.isSameAccountAs(other: AuthSession?): Boolean {
    if (other == null) return false
    if (userUuid != null && other.userUuid != null) {
        return userUuid == other.userUuid
    }
    if (userEmail != null && other.userEmail != null) {
        return userEmail.equals(other.userEmail, ignoreCase = true)
    }
    // A refresh token counts only when it is non-null, so two sessions that both lack one do not
    // match.
    return accessToken == other.accessToken || (
        refreshToken != null && refreshToken == other.refreshToken
    )
}

package com.teldalor.pro.presentation.screen.profile

import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.withUserProfileSnapshot

/**
 * 将资料编辑结果同步到当前内存会话：
 * 仅当请求会话与当前会话属于同一账号时，更新用户名、邮箱和头像。
 */
internal fun syncUserProfileToSession(
    profile: UserProfileViewData,
    requestSession: AuthSession?,
) {
    // Reading the snapshot first lets updateIfCurrent receive the exact session that passed the
    // account check.
    SessionManager.snapshot()
        ?.takeIf { it.session.isSameAccountAs(requestSession) }
        ?.let { snapshot ->
            SessionManager.updateIfCurrent(snapshot) { session ->
                session.withUserProfileSnapshot(
                    username = profile.name,
                    userEmail = profile.email,
                    userAvatar = profile.avatar,
                )
            }
        }
}

/**
 * Precedence: UUIDs when both exist, else emails, else tokens.
 */
private fun AuthSession.isSameAccountAs(other: AuthSession?): Boolean {
    // A missing request session never matches, so nothing is written.
    if (other == null) return false
    val thisUuid = userUuid
    val otherUuid = other.userUuid
    if (thisUuid != null && otherUuid != null) return thisUuid == otherUuid
    val thisEmail = userEmail
    val otherEmail = other.userEmail
    if (thisEmail != null && otherEmail != null) return thisEmail.equals(otherEmail, ignoreCase = true)
    // Refresh tokens count only when non-null, so two absent ones don't match.
    return accessToken == other.accessToken ||
        (refreshToken != null && refreshToken == other.refreshToken)
}

/*
 * Sends a request with the caller's token and, on an HTTP 401, renews the session once under the
 * stored snapshot's refresh lock, then retries. Callers waiting on that lock reuse whatever
 * session the first one stored rather than refreshing again.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.parseAuthSession
import com.teldalor.pro.data.remote.api.ApiHttpStatusException
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import strings.AppStrings

/** 优先按用户 UUID、其次按邮箱（忽略大小写）判断是否为同一账户，两者都缺失时才比较令牌。 */
internal fun AuthSession.isSameAccountAs(other: AuthSession): Boolean =
    when {
        // When both sides have a UUID, emails are never compared, so matching emails cannot
        // override different UUIDs.
        userUuid != null && other.userUuid != null -> userUuid == other.userUuid
        userEmail != null && other.userEmail != null -> userEmail.equals(other.userEmail, ignoreCase = true)
        else -> accessToken == other.accessToken ||
            refreshToken != null && refreshToken == other.refreshToken
    }

/**
 * Runs user requests with the current access token. A request refused with 401 refreshes the
 * session once through [refreshToken] and is retried; a refused refresh clears the session.
 */
class AuthorizedUserRequestExecutor(
    private val refreshToken: suspend (String) -> ApiResult<JsonElement>,
) {
    suspend fun <T> execute(
        session: AuthSession?,
        operation: String,
        onSessionExpired: () -> Unit,
        allowRefreshRetry: Boolean = true,
        request: suspend (String) -> ApiResult<T>,
    ): ApiResult<T> {
        // Built up front so that a missing session and a failed refresh both return this same
        // failure.
        val expired = ApiResult.Failure("$operation: ${AppStrings.privacy_sign_in_again}")
        if (session == null) return expired
        val result = request(session.accessToken)
        if (!allowRefreshRetry || !result.isUnauthorized()) return result
        // If no session is stored, or it belongs to another account, the original 401 is returned
        // and nothing is cleared.
        val snapshot = SessionManager.snapshot()?.takeIf { it.session.isSameAccountAs(session) } ?: return result
        val refreshed = snapshot.refreshMutex.withLock {
            // Another request refreshed first: its session is already current.
            if (!SessionManager.isCurrent(snapshot)) return@withLock SessionManager.currentSession()
            // The caller sent an older token that was already renewed within this snapshot, so the
            // retry uses the stored token.
            if (snapshot.session.accessToken != session.accessToken) return@withLock snapshot.session
            // Without a refresh token the session cannot be renewed, and the null result clears it
            // below.
            val token = snapshot.session.refreshToken ?: return@withLock null
            when (val answer = refreshToken(token)) {
                is ApiResult.Success -> parseAuthSession(answer.data)?.let { renewed ->
                    SessionManager.updateIfCurrent(snapshot) {
                        // The old refresh token is kept when the server sends none back.
                        it.copy(
                            accessToken = renewed.accessToken,
                            refreshToken = renewed.refreshToken ?: it.refreshToken,
                            expiresIn = renewed.expiresIn,
                            expiresAtEpochSeconds = renewed.expiresAtEpochSeconds,
                        )
                    }?.session
                }
                // Only a refresh the server refuses ends the session; other failures are passed on.
                is ApiResult.Failure -> if (answer.isUnauthorized()) null else return answer
            }
        }
        // Null covers several cases: a refused refresh, a missing refresh token, an answer that
        // cannot be parsed, or an update that returned no session.
        if (refreshed == null || !refreshed.isSameAccountAs(session)) {
            SessionManager.clearIfCurrent(snapshot, onSessionExpired)
            return expired
        }
        // There is only one retry, so a second 401 goes back to the caller unchanged.
        return request(refreshed.accessToken)
    }
}

private fun ApiResult<*>.isUnauthorized(): Boolean =
    ((this as? ApiResult.Failure)?.cause as? ApiHttpStatusException)?.status == 401

package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.accountManagementOnly
import com.teldalor.service.account.AccountDeviceAutomation
import com.teldalor.service.account.AccountDeviceTrustRegistry
import com.teldalor.ui.state.settings.SettingsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TRUST_REFRESH_POLL_MILLIS = 30_000L

internal fun AuthSession?.activeTokenOrNull(nowEpochSeconds: Long): String? = when {
    this == null -> null
    accountManagementOnly -> null
    accessToken.isBlank() -> null
    // An expiry equal to now counts as expired; a session with no expiry never expires here.
    expiresAtEpochSeconds?.let { it <= nowEpochSeconds } == true -> null
    else -> accessToken
}

/**
 * Keeps [registry] filled with the signed-in account's devices while automation is on: refreshes
 * every poll interval, and at once when the session or the settings change.
 */
class AccountDeviceTrustCoordinator(
    private val settingsState: SettingsState,
    private val registry: AccountDeviceTrustRegistry,
    private val source: AccountDeviceTrustSource,
    private val automation: AccountDeviceAutomation,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private var job: Job? = null
    private var refreshedToken: String? = null
    private var refreshedAtMillis = 0L

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch {
            launch { SessionManager.session.drop(1).collect { refreshIfNeeded(force = true) } }
            launch { settingsState.revision.drop(1).collect { refreshIfNeeded(force = true) } }
            while (isActive) {
                refreshIfNeeded(force = false)
                delay(TRUST_REFRESH_POLL_MILLIS)
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    /** Stops refreshing and forgets the trusted devices. */
    suspend fun stop() {
        job?.cancelAndJoin()
        job = null
        mutex.withLock { forget() }
    }

    /**
     * Null when skipped: automation off or no usable session (both clear the registry), or a
     * refresh for the same token less than a poll interval ago unless [force]. Otherwise true on
     * success; false on failure, where Unauthorized also clears the registry.
     */
    suspend fun refreshIfNeeded(force: Boolean): Boolean? = mutex.withLock {
        val now = nowMillis()
        val token = SessionManager.currentSession().activeTokenOrNull(now / 1000)
        if (!automation.enabled || token == null) {
            forget()
            return@withLock null
        }
        if (!force && token == refreshedToken && now - refreshedAtMillis < TRUST_REFRESH_POLL_MILLIS) return@withLock null
        when (val result = source.refresh(token)) {
            is AccountDeviceTrustRefreshResult.Success -> {
                registry.replace(result.devices)
                refreshedToken = token
                refreshedAtMillis = now
                true
            }
            AccountDeviceTrustRefreshResult.Unauthorized -> {
                forget()
                false
            }
            AccountDeviceTrustRefreshResult.Failure -> false
        }
    }

    private fun forget() {
        registry.clear()
        refreshedToken = null
    }
}

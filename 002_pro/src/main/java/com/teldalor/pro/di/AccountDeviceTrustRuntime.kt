/*
 * Builds an account device trust coordinator over a repository that reads through UserApiService
 * on one HTTP client, and exposes it as a refresh trigger. Start, cancel and stop only delegate to
 * that coordinator; stop also closes the client, so it is the call that ends the runtime.
 */
package com.teldalor.pro.di

import com.teldalor.pro.core.network.httpClient
import com.teldalor.pro.data.remote.api.UserApiService
import com.teldalor.pro.data.repository.AccountDeviceTrustRepository
import com.teldalor.pro.domain.usecase.AccountDeviceTrustCoordinator
import com.teldalor.service.account.AccountDeviceAutomation
import com.teldalor.service.account.AccountDeviceTrustRefreshTrigger
import com.teldalor.service.account.AccountDeviceTrustRegistry
import com.teldalor.ui.state.settings.SettingsState
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope

class AccountDeviceTrustRuntime(
    settingsState: SettingsState,
    registry: AccountDeviceTrustRegistry,
    automation: AccountDeviceAutomation,
    private val client: HttpClient = httpClient()
) : AccountDeviceTrustRefreshTrigger {
    private val coordinator = AccountDeviceTrustCoordinator(
        settingsState = settingsState,
        registry = registry,
        source = AccountDeviceTrustRepository(UserApiService(client)),
        automation = automation
    )

    fun start(scope: CoroutineScope) {
        coordinator.start(scope)
    }

    /**
     * Unlike stop, this leaves the HTTP client open.
     */
    fun cancel() {
        coordinator.cancel()
    }

    // Stops the coordinator first, then releases the HTTP client it was using.
    suspend fun stop() {
        coordinator.stop()
        client.close()
    }

    override suspend fun refreshIfNeeded(force: Boolean): Boolean? =
        coordinator.refreshIfNeeded(force)
}

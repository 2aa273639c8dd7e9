/*
 * Builds a session's whole network layer in its constructor: five API services over one shared
 * HttpClient and GatewayConfig, a repository over each service, and the device-settings sync.
 * Properties are initialised top to bottom, so each one may use the ones declared above it.
 */
package com.teldalor.pro.di

import com.russhwolf.settings.Settings
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.core.network.httpClient
import com.teldalor.pro.data.remote.api.FeedbackApiService
import com.teldalor.pro.data.remote.api.MessageApiService
import com.teldalor.pro.data.remote.api.PluginApiService
import com.teldalor.pro.data.remote.api.SettingApiService
import com.teldalor.pro.data.remote.api.UserApiService
import com.teldalor.pro.data.repository.DefaultAppUpdateRepository
import com.teldalor.pro.data.repository.DefaultAuthRepository
import com.teldalor.pro.data.repository.DefaultFeedbackRepository
import com.teldalor.pro.data.repository.DefaultPluginRepository
import com.teldalor.pro.data.repository.DefaultSettingRepository
import com.teldalor.pro.data.repository.DefaultUserRepository
import com.teldalor.pro.domain.repository.AppUpdateRepository
import com.teldalor.pro.domain.repository.AuthRepository
import com.teldalor.pro.domain.repository.FeedbackRepository
import com.teldalor.pro.domain.repository.PluginRepository
import com.teldalor.pro.domain.repository.SettingRepository
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.DeviceSettingsSyncService
import io.ktor.client.HttpClient

/**
 * The API clients and repositories of one Pro session, all over one HTTP client and gateway.
 * [settings] are the app's settings that the settings sync reads and writes.
 */
class AppServices(
    settings: Settings,
    client: HttpClient = httpClient(),
    config: GatewayConfig = GatewayConfig(),
) {
    /**
     * Every service gets the same client and config, so all requests share one base URL.
     */
    val userApiService = UserApiService(client, config)
    val settingApiService = SettingApiService(client, config)
    val pluginApiService = PluginApiService(client, config)
    val messageApiService = MessageApiService(client, config)
    val feedbackApiService = FeedbackApiService(client, config)

    /**
     * The auth and user repositories both wrap the single userApiService.
     */
    val authRepository: AuthRepository = DefaultAuthRepository(userApiService)
    val userRepository: UserRepository = DefaultUserRepository(userApiService)
    /**
     * The setting repository and the sync service share settingApiService.
     */
    val settingRepository: SettingRepository = DefaultSettingRepository(settingApiService)
    val pluginRepository: PluginRepository = DefaultPluginRepository(pluginApiService)
    val appUpdateRepository: AppUpdateRepository = DefaultAppUpdateRepository(messageApiService)
    val feedbackRepository: FeedbackRepository = DefaultFeedbackRepository(feedbackApiService)

    /**
     * Declared last because it needs userRepository to be built already. The bound reference
     * userRepository::refreshToken hands that instance's token refresh to the sync, alongside the
     * settings service and the given Settings.
     */
    val deviceSettingsSyncService = DeviceSettingsSyncService(settingApiService, settings, userRepository::refreshToken)
}

/*
 * Starts the Pro desktop app in a fixed order: it resolves the start route, creates the settings
 * and initializes the data key, then opens the database file under the user's home directory. Next
 * it registers the settings, the database and the state objects as Koin singletons, sets up the
 * session manager with an in-memory store, and starts the device-trust runtime in an app-wide
 * coroutine scope. Only then does it open the Compose window. Closing the window waits for device
 * trust to stop before the app exits.
 */
package com.teldalor.pro

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.Settings
import com.teldalor.createSettings
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.core.datastore.InMemoryAuthSessionStore
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.di.AccountDeviceTrustRuntime
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.domain.usecase.setSyncPrivacyConsent
import com.teldalor.pro.presentation.navigation.ProMarketplaceRoute
import com.teldalor.pro.presentation.navigation.ProNavigation
import com.teldalor.pro.presentation.navigation.proRouteOf
import com.teldalor.pro.presentation.screen.profile.DesktopAvatarPicturePicker
import com.teldalor.pro.presentation.screen.profile.LocalAvatarPicturePicker
import com.teldalor.service.account.AccountDeviceAutomation
import com.teldalor.service.account.AccountDeviceTrustRegistry
import com.teldalor.ui.state.device.DevicePermissionState
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTaskStore
import com.teldalor.ui.state.main.WebRtcRoomState
import com.teldalor.ui.state.settings.SettingsState
import com.teldalor.utils.DataEncryptionKey
import java.io.File
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.context.startKoin
import org.koin.dsl.module
import strings.AppStrings

/**
 * Starts the Pro desktop app on the route named by the first argument (a route's serial name,
 * such as "login" or "feedback_tickets"), or on the marketplace without one.
 */
fun main(args: Array<String>) {
    // proRouteOf returning null also falls back to the marketplace; with no arguments the app
    // opens on the marketplace.
    val startRoute = args.firstOrNull()?.let(::proRouteOf) ?: ProMarketplaceRoute
    val settings = createSettings()
    // Runs before the database and any state object is built.
    DataEncryptionKey.initialize(settings)
    val databaseFile = File(System.getProperty("user.home"), ".teldalor/teldalor.db")
    // mkdirs creates the folder on first launch; its result is not checked.
    databaseFile.parentFile.mkdirs()
    // Passing Schema lets the JDBC driver create the tables when the file is new.
    val database = TeldaLorDatabase(
        JdbcSqliteDriver("jdbc:sqlite:${databaseFile.path}", Properties(), TeldaLorDatabase.Schema)
    )
    // Built outside Koin so that the Koin singleton and the device-trust runtime share this one
    // instance.
    val settingsState = SettingsState(settings)
    startKoin {
        modules(module {
            single<Settings> { settings }
            single { database }
            single { SyncTaskStore(settings) }
            single { settingsState }
            single { DeviceSettingsState(get()) }
            single { DeviceRoleState(get()) }
            single { DevicePermissionState(get()) }
            single { NetworkState(get()) }
            single { WebRtcRoomState(get()) }
            single { SyncState(get()) }
        })
    }
    val services = AppServices(settings)
    SessionManager.initialize(InMemoryAuthSessionStore())
    // SupervisorJob keeps one failing child coroutine from cancelling the others; work runs on the
    // Default dispatcher.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val deviceTrust = AccountDeviceTrustRuntime(settingsState, AccountDeviceTrustRegistry(), AccountDeviceAutomation())
    deviceTrust.start(appScope)

    application {
        Window(
            onCloseRequest = {
                runBlocking { deviceTrust.stop() }
                exitApplication()
            },
            title = AppStrings.app_name,
        ) {
            MaterialTheme {
                CompositionLocalProvider(LocalAvatarPicturePicker provides DesktopAvatarPicturePicker) {
                    ProNavigation(
                        startRoute = startRoute,
                        services = services,
                        settings = settings,
                        // A full sign-in gives the consent that sync needs. The refresh runs in the app
                        // scope, so leaving the login page does not cancel it.
                        onSessionAuthorized = {
                            setSyncPrivacyConsent(settings, true)
                            appScope.launch { deviceTrust.refreshIfNeeded(force = true) }
                        },
                    )
                }
            }
        }
    }
}

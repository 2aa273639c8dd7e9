/*
 * Wires the personal settings page to its view model. It creates or reuses the model under
 * viewModelKey, starts a load, routes the model's effects to onLogout, and passes the state and
 * the model's actions to PersonalSettingsPage.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.domain.repository.SettingRepository
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.DeviceSettingsSyncService
import com.russhwolf.settings.Settings

/** The personal settings page; its targets are reloaded each time it is opened. */
@Composable
fun PersonalSettingsRoute(
    viewModelKey: String,
    settingRepository: SettingRepository,
    userRepository: UserRepository,
    settings: Settings,
    deviceSync: DeviceSettingsSyncService,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
) {
    // The key picks the instance: an existing model under the same key is reused and the factory
    // arguments are ignored, while a new key builds a new one.
    val viewModel = viewModel(key = viewModelKey) {
        PersonalSettingsViewModel(settingRepository, userRepository, settings, deviceSync)
    }
    val state by viewModel.state.collectAsState()
    // Keyed on the model: load is started first, then collect suspends for as long as the effect
    // lives. A different model restarts both.
    LaunchedEffect(viewModel) {
        viewModel.load()
        viewModel.effect.collect(AccountAreaLogoutCollector(onLogout))
    }
    PersonalSettingsPage(
        state = state,
        onNavigateBack = onNavigateBack,
        onRefresh = viewModel::load,
        onUseTarget = viewModel::useTarget,
        onCancelUseTarget = viewModel::cancelUseTarget,
        onCloneTarget = viewModel::cloneTarget,
        onDeleteTarget = viewModel::deleteTarget,
        onLogout = onLogout,
    )
}

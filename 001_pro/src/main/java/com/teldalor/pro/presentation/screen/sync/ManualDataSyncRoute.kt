/*
 * Creates or reuses the view model stored under the given key, collects its state and passes the
 * page the view model's callbacks for toggling, uploading and downloading. The back action is
 * passed straight through.
 */
package com.teldalor.pro.presentation.screen.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.domain.usecase.DeviceSettingsSyncService

/** The manual sync page of ProManualDataSyncRoute; a null key shares the default instance. */
@Composable
fun ManualDataSyncRoute(
    viewModelKey: String? = null,
    syncService: DeviceSettingsSyncService,
    onNavigateBack: () -> Unit,
) {
    // The factory lambda runs only when the owner has no view model under this key yet, so a
    // different syncService passed later does not reach an existing instance.
    val viewModel = viewModel(key = viewModelKey) { ManualDataSyncViewModel(syncService) }
    val state by viewModel.state.collectAsState()

    ManualDataSyncPage(
        uiState = state,
        onToggle = viewModel::toggle,
        onUpload = viewModel::upload,
        onDownload = viewModel::download,
        onNavigateBack = onNavigateBack,
    )
}

/*
 * Keeps the manual sync screen's state in one StateFlow. The page toggles categories, then starts
 * an upload or a download, and both go through transfer. Transfer sets isSyncing, calls the
 * service in viewModelScope and writes back the outcome, turning a thrown exception into a Failure
 * with the generic failed text.
 */
package com.teldalor.pro.presentation.screen.sync

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.usecase.DeviceSettingsSyncService
import com.teldalor.pro.domain.usecase.ManualSyncCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import strings.AppStrings

/** One transfer at a time; the selection is fixed while it runs. */
internal class ManualDataSyncViewModel(
    private val syncService: DeviceSettingsSyncService,
) : ViewModel() {
    private val _state = MutableStateFlow(ManualDataSyncUiState())
    val state: StateFlow<ManualDataSyncUiState> = _state.asStateFlow()

    /**
     * Ignored while a transfer runs. For example, toggling A on {A} gives {}, and toggling B on
     * {A} gives {A, B}.
     */
    fun toggle(category: ManualSyncCategory) {
        _state.update {
            if (it.isSyncing) it else it.copy(
                selected = if (category in it.selected) it.selected - category else it.selected + category,
            )
        }
    }

    fun upload() = transfer(AppStrings.ui_upload_completed) { syncService.uploadCategories(it) }

    fun download() = transfer(AppStrings.ui_download_completed) { syncService.downloadCategories(it) }

    private fun transfer(doneMessage: String, action: suspend (Set<ManualSyncCategory>) -> ApiResult<*>) {
        // This snapshot is what gets sent, so toggles made after this point cannot change the
        // running transfer.
        val current = _state.value
        if (current.isSyncing || current.selected.isEmpty()) return
        // Old messages are cleared so that a stale result does not show during the new run.
        _state.update { it.copy(isSyncing = true, successMessage = null, errorMessage = null) }
        viewModelScope.launch {
            val result = runCatching { action(current.selected) }
                .getOrElse { ApiResult.Failure(AppStrings.ui_operation_failed, it) }
            _state.update {
                // A Success sets only the done text and a Failure sets only its own message, which
                // may be null.
                it.copy(
                    isSyncing = false,
                    successMessage = doneMessage.takeIf { result is ApiResult.Success },
                    errorMessage = (result as? ApiResult.Failure)?.message,
                )
            }
        }
    }
}

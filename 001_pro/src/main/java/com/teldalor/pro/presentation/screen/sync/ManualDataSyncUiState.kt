package com.teldalor.pro.presentation.screen.sync

import com.teldalor.pro.domain.usecase.ManualSyncCategory

/**
 * The categories ticked for the next upload or download; at most one of the two messages is set,
 * for the last transfer.
 */
data class ManualDataSyncUiState(
    val selected: Set<ManualSyncCategory> = emptySet(),
    val isSyncing: Boolean = false,
    val successMessage: String? = null,
    val errorMessage: String? = null,
)

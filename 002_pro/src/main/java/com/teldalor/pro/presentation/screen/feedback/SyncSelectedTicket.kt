/*
 * Keeps the selected ticket uuid consistent with the loaded list, filling an empty selection when
 * expanded and dropping one that no longer appears.
 */
package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.runtime.MutableState

internal fun syncSelectedTicket(
    expanded: Boolean,
    uiState: FeedbackTicketListUiState,
    initialTicketUuid: String?,
    selectedUuid: MutableState<String?>,
    preserveInitialSelection: MutableState<Boolean>,
) {
    if (selectedUuid.value == null && expanded && !uiState.isLoading) {
        selectedUuid.value = uiState.items.firstOrNull()?.uuid
        return
    }
    val current = selectedUuid.value ?: return
    if (
        preserveInitialSelection.value &&
        current == initialTicketUuid
    ) {
        return
    }
    if (uiState.isLoading) return
    // A ticket past the loaded pages (a refresh reloads the first page only) stays selected.
    if (uiState.items.none { it.uuid == current } && !uiState.hasMore) {
        // When collapsed the selection is cleared rather than moved; example: items [a, b],
        // current c, hasMore false gives a if expanded, null otherwise.
        selectedUuid.value = if (expanded) uiState.items.firstOrNull()?.uuid else null
    }
}

/*
 * Checks syncSelectedTicket, which reconciles a selected ticket uuid with the list state by
 * writing into the selection state it is given. The sync helper wraps the inputs in Compose
 * mutable state, calls it once and returns what the selection became.
 */
package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.runtime.mutableStateOf
import com.teldalor.pro.domain.model.FeedbackSummary
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SyncSelectedTicketTest {
    /**
     * Only the uuid matters for selection, so every other field is null or false.
     */
    private fun ticket(uuid: String) = FeedbackSummary(uuid, null, null, null, null, null, null, null, false)

    private fun sync(
        selected: String?,
        items: List<String>,
        expanded: Boolean = true,
        loading: Boolean = false,
        initial: String? = null,
        preserve: Boolean = false,
        total: Int = items.size,
    ): String? {
        val selectedUuid = mutableStateOf(selected)
        // total defaults to items.size, so everything counts as loaded. A larger total means more
        // items exist than are shown.
        val state = FeedbackTicketListUiState(items = items.map(::ticket), total = total, isLoading = loading)
        syncSelectedTicket(expanded, state, initial, selectedUuid, mutableStateOf(preserve))
        return selectedUuid.value
    }

    @Test
    fun emptySelectionTakesFirstTicketOnlyWhenExpandedAndLoaded() {
        assertEquals("a", sync(null, listOf("a", "b")))
        assertNull(sync(null, listOf("a"), expanded = false))
        assertNull(sync(null, listOf("a"), loading = true))
    }

    @Test
    fun vanishedTicketFallsBackToFirstWhenExpandedAndClearsWhenCollapsed() {
        assertEquals("a", sync("gone", listOf("a")))
        assertNull(sync("gone", listOf("a"), expanded = false))
        assertEquals("b", sync("b", listOf("a", "b")))
        // While loading, or when total is 21 with only one item loaded, a selection missing from
        // items is kept rather than replaced.
        assertEquals("gone", sync("gone", listOf("a"), loading = true))
        assertEquals("later", sync("later", listOf("a"), total = 21))
    }

    @Test
    fun initialTicketStaysSelectedUntilRowTapClearsPreservation() {
        // With preserve true, the initial ticket stays selected even though it is not in items.
        // With preserve false it falls back to the first item.
        assertEquals("init", sync("init", listOf("a"), initial = "init", preserve = true))
        assertEquals("a", sync("init", listOf("a"), initial = "init", preserve = false))
    }
}

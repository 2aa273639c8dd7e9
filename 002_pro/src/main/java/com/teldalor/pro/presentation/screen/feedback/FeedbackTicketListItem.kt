/*
 * Draws one ticket row and an inset divider in a lazy list, highlighting the row whose uuid
 * matches the shared selection.
 */
package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldalor.pro.domain.model.FeedbackSummary

@Composable
fun LazyItemScope.FeedbackTicketListItem(
    items: List<FeedbackSummary>,
    index: Int,
    preserveInitialSelection: MutableState<Boolean>,
    selectedUuid: MutableState<String?>,
) {
    // index must lie within items, or this lookup throws.
    val ticket = items[index]
    // A tap turns off preserveInitialSelection, so syncSelectedTicket no longer exempts the
    // initial ticket uuid from being replaced.
    FeedbackTicketRow(
        ticket = ticket,
        isSelected = ticket.uuid == selectedUuid.value,
        onClick = {
            preserveInitialSelection.value = false
            selectedUuid.value = ticket.uuid
        },
    )
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
    )
}

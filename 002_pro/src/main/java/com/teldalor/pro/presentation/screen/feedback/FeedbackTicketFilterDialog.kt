package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.teldalor.pro.domain.model.FeedbackType
import strings.AppStrings

/** The filter used where no LocalFeedbackTicketFilterSheet is provided: type, platform and age. */
internal object FeedbackTicketFilterDialog : FeedbackTicketFilterSheet {
    private val platforms = listOf("windows", "macos", "linux")
    private const val DaySeconds = 24L * 60 * 60

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun Content(
        selection: FeedbackTicketFilterSelection,
        onSelectionChange: (FeedbackTicketFilterSelection) -> Unit,
        onDismiss: () -> Unit,
    ) {
        @Composable
        fun Choices(title: String, options: List<Pair<String, Boolean>>, onPick: (Int) -> Unit) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEachIndexed { index, (label, selected) ->
                    FilterChip(selected = selected, onClick = { onPick(index) }, label = { Text(label) })
                }
            }
        }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(AppStrings.ui_feedback_filter) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val types = listOf<String?>(null) + FeedbackType.entries.map { it.wireValue }
                    Choices(
                        AppStrings.ui_feedback_filter_type,
                        types.map { (it?.let(::feedbackTypeLabel) ?: AppStrings.ui_feedback_filter_any) to (it == selection.type) },
                    ) { onSelectionChange(selection.copy(type = types[it])) }
                    val platformOptions = listOf<String?>(null) + platforms
                    Choices(
                        AppStrings.ui_feedback_filter_platform,
                        platformOptions.map { (it ?: AppStrings.ui_feedback_filter_any) to (it == selection.platform) },
                    ) { onSelectionChange(selection.copy(platform = platformOptions[it])) }
                    // The age choices set only a start time; "Any" clears both ends.
                    val days = listOf<Long?>(null, 7, 30)
                    val now = System.currentTimeMillis() / 1000
                    val currentDays = selection.startTimeEpochSeconds?.let { (now - it + DaySeconds / 2) / DaySeconds }
                    Choices(
                        AppStrings.ui_feedback_filter_time,
                        listOf(
                            AppStrings.ui_feedback_filter_any to (selection.startTimeEpochSeconds == null && selection.endTimeEpochSeconds == null),
                            AppStrings.ui_feedback_last_7_days to (currentDays == 7L),
                            AppStrings.ui_feedback_last_30_days to (currentDays == 30L),
                        ),
                    ) { index ->
                        val start = days[index]?.let { now - it * DaySeconds }
                        onSelectionChange(selection.copy(startTimeEpochSeconds = start, endTimeEpochSeconds = null))
                    }
                }
            },
            confirmButton = { TextButton(onClick = onDismiss) { Text(AppStrings.ui_confirm) } },
        )
    }
}

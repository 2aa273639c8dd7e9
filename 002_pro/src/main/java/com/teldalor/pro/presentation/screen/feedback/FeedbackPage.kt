package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.domain.model.FeedbackType
import com.teldalor.pro.domain.repository.FeedbackRepository
import com.teldalor.pro.presentation.component.FeatureFormBackButton
import com.teldalor.pro.presentation.component.FeatureFormHeader
import com.teldalor.pro.presentation.component.FeatureFormScaffold
import com.teldalor.pro.presentation.component.FeatureFullWidthTextButton
import com.teldalor.pro.presentation.component.FeatureSubmitButton
import com.teldalor.pro.presentation.component.FeatureTextField
import strings.AppStrings

/** ProFeedbackRoute: a new ticket. onOpenTickets opens a ticket (or, with null, the list). */
@Composable
fun FeedbackRoute(
    viewModelKey: String? = null,
    repository: FeedbackRepository,
    onNavigateBack: () -> Unit,
    onOpenTickets: (String?) -> Unit = {},
) {
    val viewModel = viewModel(key = viewModelKey) { FeedbackViewModel(repository) }
    val state by viewModel.state.collectAsState()
    FeedbackPage(
        state = state,
        onNavigateBack = onNavigateBack,
        onOpenTickets = onOpenTickets,
        onTypeChange = viewModel::onTypeChange,
        onCategoryChange = viewModel::onCategoryChange,
        onContentChange = viewModel::onContentChange,
        onContactChange = viewModel::onContactChange,
        onAddAttachment = {
            pickFeedbackUpload().fold(
                onSuccess = { upload -> upload?.let(viewModel::addAttachment) },
                onFailure = { viewModel.reportError(it.message ?: AppStrings.ui_operation_failed) },
            )
        },
        onRemoveAttachment = viewModel::removeAttachment,
        onSubmit = viewModel::submit,
        onSubmitAnother = viewModel::reset,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FeedbackPage(
    state: FeedbackFormUiState,
    onNavigateBack: () -> Unit,
    onOpenTickets: (String?) -> Unit,
    onTypeChange: (FeedbackType) -> Unit,
    onCategoryChange: (String) -> Unit,
    onContentChange: (String) -> Unit,
    onContactChange: (String) -> Unit,
    onAddAttachment: () -> Unit,
    onRemoveAttachment: (Int) -> Unit,
    onSubmit: () -> Unit,
    onSubmitAnother: () -> Unit,
) {
    FeatureFormScaffold(
        modifier = Modifier.fillMaxSize(),
        headerHeight = 1600.dp,
        topContent = { FeatureFormBackButton(onClick = onNavigateBack, enabled = !state.isSubmitting) },
    ) { modifier ->
        Column(modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            FeatureFormHeader(AppStrings.ui_feedback_title, AppStrings.ui_feedback_description)
            val submitted = state.submittedUuid
            if (submitted != null) {
                Text(AppStrings.ui_feedback_submitted, style = MaterialTheme.typography.titleMedium)
                state.errorMessage?.let { FeedbackErrorText(it) }
                if (state.isSignedIn) {
                    FeatureSubmitButton(AppStrings.ui_feedback_view_ticket, onClick = { onOpenTickets(submitted) })
                }
                FeatureFullWidthTextButton(AppStrings.ui_feedback_submit_another, onClick = onSubmitAnother)
                return@Column
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FeedbackType.entries.forEach { type ->
                    FilterChip(
                        selected = type == state.type,
                        onClick = { onTypeChange(type) },
                        label = { Text(feedbackTypeLabel(type.wireValue)) },
                        enabled = !state.isSubmitting,
                    )
                }
            }
            if (state.categories.isNotEmpty()) {
                Text(AppStrings.ui_feedback_category, style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.categories.forEach { category ->
                        FilterChip(
                            selected = category.key == state.category,
                            onClick = { onCategoryChange(category.key) },
                            label = { Text(category.label) },
                            enabled = !state.isSubmitting,
                        )
                    }
                }
            }
            OutlinedTextField(
                value = state.content,
                onValueChange = onContentChange,
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                enabled = !state.isSubmitting,
                label = { Text(AppStrings.ui_feedback_content) },
            )
            FeatureTextField(
                label = AppStrings.ui_feedback_contact,
                value = state.contact,
                onValueChange = onContactChange,
                placeholder = AppStrings.ui_feedback_contact_hint,
                keyboardType = KeyboardType.Email,
                leadingIcon = Icons.Filled.Email,
                enabled = !state.isSubmitting,
            )
            if (state.isSignedIn) {
                state.attachments.forEachIndexed { index, upload ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(upload.fileName, modifier = Modifier.weight(1f))
                        IconButton(onClick = { onRemoveAttachment(index) }, enabled = !state.isSubmitting) {
                            Icon(Icons.Filled.Close, AppStrings.ui_feedback_remove_attachment)
                        }
                    }
                }
                OutlinedButton(onClick = onAddAttachment, enabled = !state.isSubmitting) {
                    Text(AppStrings.ui_feedback_add_attachment)
                }
            }
            state.errorMessage?.let { FeedbackErrorText(it) }
            FeatureSubmitButton(
                text = if (state.isSubmitting) AppStrings.ui_feedback_submitting else AppStrings.ui_feedback_submit,
                onClick = onSubmit,
                enabled = !state.isSubmitting,
            )
            // Offered signed out too: the ticket list asks for a sign-in first.
            FeatureFullWidthTextButton(AppStrings.ui_feedback_my_tickets, onClick = { onOpenTickets(null) })
        }
    }
}

@Composable
internal fun FeedbackErrorText(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

package com.teldalor.pro.presentation.screen.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.domain.repository.FeedbackRepository
import strings.AppStrings

/**
 * ProFeedbackTicketsRoute: the list beside the selected ticket on wide windows, one of them at a
 * time otherwise. initialTicketUuid is selected first, even before the list holds it.
 */
@Composable
fun FeedbackTicketsRoute(
    viewModelKey: String? = null,
    initialTicketUuid: String?,
    repository: FeedbackRepository,
    onNavigateBack: () -> Unit,
) {
    val listKey = viewModelKey ?: "feedback-tickets"
    val viewModel = viewModel(key = listKey) { FeedbackTicketListViewModel(repository) }
    val uiState by viewModel.state.collectAsState()
    val selectedUuid = rememberSaveable { mutableStateOf(initialTicketUuid) }
    val preserveInitialSelection = rememberSaveable { mutableStateOf(initialTicketUuid != null) }
    var showFilter by remember { mutableStateOf(false) }
    val filterSheet = LocalFeedbackTicketFilterSheet.current ?: FeedbackTicketFilterDialog

    LaunchedEffect(viewModel) { viewModel.refresh() }

    Surface(Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val expanded = maxWidth >= 840.dp
            LaunchedEffect(expanded, uiState) {
                syncSelectedTicket(expanded, uiState, initialTicketUuid, selectedUuid, preserveInitialSelection)
            }
            val selected = selectedUuid.value
            val detail = @Composable { uuid: String, modifier: Modifier ->
                key(uuid) {
                    FeedbackTicketDetailPane(
                        uuid = uuid,
                        viewModelKey = "$listKey:$uuid",
                        unread = uiState.items.firstOrNull { it.uuid == uuid }?.unread ?: true,
                        repository = repository,
                        onChanged = viewModel::refresh,
                        onDeleted = {
                            preserveInitialSelection.value = false
                            selectedUuid.value = null
                            viewModel.refresh()
                        },
                        onNavigateBack = if (expanded) null else {
                            {
                                preserveInitialSelection.value = false
                                selectedUuid.value = null
                            }
                        },
                        modifier = modifier,
                    )
                }
            }
            if (!expanded && selected != null) {
                detail(selected, Modifier.fillMaxSize())
            } else {
                Row(Modifier.fillMaxSize()) {
                    FeedbackTicketListPane(
                        uiState = uiState,
                        preserveInitialSelection = preserveInitialSelection,
                        selectedUuid = selectedUuid,
                        onNavigateBack = onNavigateBack,
                        onRefresh = viewModel::refresh,
                        onLoadMore = viewModel::loadMore,
                        onShowFilter = { showFilter = true },
                        modifier = if (expanded) Modifier.weight(0.4f).fillMaxHeight() else Modifier.fillMaxSize(),
                    )
                    if (expanded) {
                        VerticalDivider()
                        Box(Modifier.weight(0.6f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            if (selected != null) {
                                detail(selected, Modifier.fillMaxSize())
                            } else {
                                Text(AppStrings.ui_feedback_select_ticket)
                            }
                        }
                    }
                }
            }
        }
    }
    if (showFilter) {
        filterSheet.Content(
            selection = uiState.filter,
            onSelectionChange = viewModel::updateFilter,
            onDismiss = { showFilter = false },
        )
    }
}

@Composable
private fun FeedbackTicketListPane(
    uiState: FeedbackTicketListUiState,
    preserveInitialSelection: MutableState<Boolean>,
    selectedUuid: MutableState<String?>,
    onNavigateBack: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onShowFilter: () -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    LaunchedEffect(nearEnd, uiState.items.size) { if (nearEnd) onLoadMore() }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.ui_return) }
            Text(AppStrings.ui_feedback_tickets, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onShowFilter, enabled = uiState.isSignedIn) {
                BadgedBox(badge = {
                    if (uiState.filter.activeCount > 0) Badge { Text(uiState.filter.activeCount.toString()) }
                }) { Icon(Icons.Filled.FilterList, AppStrings.ui_feedback_filter) }
            }
            IconButton(onClick = onRefresh, enabled = uiState.isSignedIn) {
                Icon(Icons.Filled.Refresh, AppStrings.ui_retry)
            }
        }
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            when {
                !uiState.isSignedIn -> Text(AppStrings.ui_feedback_sign_in_required)
                uiState.isLoading && uiState.items.isEmpty() -> CircularProgressIndicator()
                uiState.errorMessage != null && uiState.items.isEmpty() -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FeedbackErrorText(uiState.errorMessage)
                    TextButton(onClick = onRefresh) { Text(AppStrings.ui_retry) }
                }

                uiState.items.isEmpty() -> Text(AppStrings.ui_feedback_no_tickets)
                else -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                    items(uiState.items.size, key = { uiState.items[it].uuid }) { index ->
                        FeedbackTicketListItem(uiState.items, index, preserveInitialSelection, selectedUuid)
                    }
                    if (uiState.isLoadingMore || (uiState.errorMessage != null)) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                if (uiState.isLoadingMore) {
                                    CircularProgressIndicator()
                                } else {
                                    TextButton(onClick = onLoadMore) { Text(AppStrings.ui_retry) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

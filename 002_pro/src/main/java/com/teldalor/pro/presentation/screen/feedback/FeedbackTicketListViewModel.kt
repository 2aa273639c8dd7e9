package com.teldalor.pro.presentation.screen.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.domain.model.FeedbackListQuery
import com.teldalor.pro.domain.model.FeedbackSummary
import com.teldalor.pro.domain.repository.FeedbackRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** isLoading is a first-page load; isLoadingMore appends the next page. */
data class FeedbackTicketListUiState(
    val isSignedIn: Boolean = true,
    val items: List<FeedbackSummary> = emptyList(),
    val total: Int = 0,
    val filter: FeedbackTicketFilterSelection = FeedbackTicketFilterSelection(),
    val page: Int = 0,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
) {
    val hasMore: Boolean
        get() = items.size < total
}

/** The signed-in user's tickets, a page at a time, under the current filter. */
class FeedbackTicketListViewModel(
    private val repository: FeedbackRepository,
    private val token: () -> String? = SessionManager::currentToken,
) : ViewModel() {
    private val _state = MutableStateFlow(FeedbackTicketListUiState())
    val state: StateFlow<FeedbackTicketListUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    fun refresh() = load(1)

    fun loadMore() {
        val current = _state.value
        if (current.hasMore && !current.isLoading && !current.isLoadingMore) load(current.page + 1)
    }

    fun updateFilter(selection: FeedbackTicketFilterSelection) {
        _state.update { it.copy(filter = selection) }
        refresh()
    }

    private fun load(page: Int) {
        val accessToken = token()
        if (accessToken.isNullOrBlank()) {
            loadJob?.cancel()
            _state.update { FeedbackTicketListUiState(isSignedIn = false, filter = it.filter) }
            return
        }
        val first = page <= 1
        loadJob?.cancel()
        _state.update { it.copy(isSignedIn = true, isLoading = first, isLoadingMore = !first, errorMessage = null) }
        loadJob = viewModelScope.launch {
            val filter = _state.value.filter
            val query = FeedbackListQuery(
                type = filter.type,
                platform = filter.platform,
                startTimeEpochSeconds = filter.startTimeEpochSeconds,
                endTimeEpochSeconds = filter.endTimeEpochSeconds,
                page = page,
                pageSize = FeedbackTicketPageSize,
            )
            when (val result = repository.list(query, accessToken)) {
                is ApiResult.Success -> _state.update {
                    it.copy(
                        items = if (first) result.data.items else (it.items + result.data.items).distinctBy { item -> item.uuid },
                        total = result.data.total,
                        page = page,
                        isLoading = false,
                        isLoadingMore = false,
                    )
                }

                is ApiResult.Failure -> _state.update {
                    it.copy(errorMessage = result.message, isLoading = false, isLoadingMore = false)
                }
            }
        }
    }
}

internal const val FeedbackTicketPageSize = 20

/*
 * Turns a search query held in UI state into a paged stream of plugin cards. Query edits enter
 * through onEvent and update the private state flow. plugins watches that flow, waits for 250 ms
 * of quiet and drops unchanged states. It then builds a fresh Pager whose source queries the
 * repository. transformLatest cancels the previous pager stream when a new state arrives, and
 * cachedIn shares the loaded pages for the view model's lifetime.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn

import com.teldalor.pro.data.remote.PluginPagingSource
import com.teldalor.pro.domain.model.MarketplaceQuery
import com.teldalor.pro.domain.model.PluginCardUi
import com.teldalor.pro.domain.repository.PluginRepository

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update

import kotlin.time.Duration.Companion.milliseconds

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
internal class MarketplaceViewModel(
    private val repository: PluginRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(MarketplaceUiState())
    val state: StateFlow<MarketplaceUiState> = _state.asStateFlow()

    /**
     * A blank query such as "  " is passed on as null. initialLoadSize equals pageSize, so the
     * first load asks for 20 items rather than a larger first page.
     */
    val plugins: Flow<PagingData<PluginCardUi>> = state
        .debounce(DebounceMillis)
        .distinctUntilChanged()
        .transformLatest { uiState ->
            emitAll(
                Pager(
                    config = PagingConfig(
                        pageSize = PageSize,
                        prefetchDistance = PrefetchDistance,
                        enablePlaceholders = false,
                        initialLoadSize = PageSize,
                    ),
                    pagingSourceFactory = {
                        PluginPagingSource(
                            repository = repository,
                            query = MarketplaceQuery(
                                query = uiState.query.takeIf(String::isNotBlank),
                                pageSize = PageSize,
                            ),
                        )
                    },
                ).flow,
            )
        }
        .cachedIn(viewModelScope)

    /**
     * Only QueryChanged is handled; it replaces the query and keeps the other state fields.
     */
    fun onEvent(event: MarketplaceEvent) {
        when (event) {
            is MarketplaceEvent.QueryChanged ->
                _state.update { it.copy(query = event.value) }
        }
    }

    private companion object {
        const val PageSize = 20
        const val PrefetchDistance = 5
        /**
         * Typing "abc" with under 250 ms between keys yields a single pager, for "abc".
         */
        val DebounceMillis = 250.milliseconds
    }
}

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
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update

class MarketplaceViewModel(private val repository: PluginRepository) : ViewModel() {

    private val _state = MutableStateFlow(MarketplaceUiState())
    val state: StateFlow<MarketplaceUiState> = _state.asStateFlow()

    /**
     * Debounce stops a new Pager starting on every keystroke, and flatMapLatest cancels the
     * previous one. distinctUntilChanged drops a debounced snapshot equal to the last, e.g. "ab"
     * edited to "abc" and back to "ab" within 250 ms. cachedIn keeps loaded pages for new
     * collectors.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    val plugins: Flow<PagingData<PluginCardUi>> =
        state
            .debounce(250.toDuration(DurationUnit.MILLISECONDS))
            .distinctUntilChanged()
            .flatMapLatest { snapshot ->
                Pager(
                    config = PagingConfig(
                        pageSize = 20,
                        prefetchDistance = 5,
                        enablePlaceholders = false,
                        initialLoadSize = 20
                    )
                ) {
                    // A blank query is sent as null. The pageSize of 20 matches PagingConfig.
                    PluginPagingSource(
                        repository = repository,
                        query = MarketplaceQuery(pageSize = 20, query = snapshot.query.takeIf { it.isNotBlank() })
                    )
                }.flow
            }
            .cachedIn(viewModelScope)

    fun onEvent(event: MarketplaceEvent) {
        when (event) {
            is MarketplaceEvent.QueryChanged -> _state.update { it.copy(query = event.value) }
        }
    }
}

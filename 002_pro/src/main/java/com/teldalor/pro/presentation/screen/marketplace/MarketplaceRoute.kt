/*
 * Builds the marketplace screen by getting a MarketplaceViewModel for the given key, collecting
 * its state flow and paged plugin flow, and passing both, with its onEvent handler, to
 * MarketplacePage.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import com.teldalor.pro.domain.repository.PluginRepository

@Composable
fun MarketplaceRoute(
  viewModelKey: String? = null,
  repository: PluginRepository,
  onNavigateToUserProfile: () -> Unit,
) {
  // The factory lambda runs only when no ViewModel exists for this key yet, so a later, different
  // repository is not used by the cached instance.
  val viewModel: MarketplaceViewModel = viewModel(key = viewModelKey) {
    MarketplaceViewModel(repository)
  }
  val state by viewModel.state.collectAsState()
  val plugins = viewModel.plugins.collectAsLazyPagingItems()

  MarketplacePage(
    state = state,
    plugins = plugins,
    onEvent = viewModel::onEvent,
    onNavigateToUserProfile = onNavigateToUserProfile,
  )
}

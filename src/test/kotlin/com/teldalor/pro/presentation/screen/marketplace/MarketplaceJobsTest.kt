/*
 * Exercises the marketplace plugin list and the app update repository against a local server from
 * startProServer. viewModel launches a collector in an Unconfined scope that feeds each PagingData
 * to a bare presenter, and shown polls that presenter until the list settles. Reading an index
 * from the presenter is how a test scrolls, since that read tells the pager which item is in view.
 * stop cancels the scope before stopping the server, so no collector keeps loading from a stopped
 * server.
 */
package com.teldalor.pro.presentation.screen.marketplace

import androidx.paging.LoadState
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.russhwolf.settings.MapSettings
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.domain.model.AppUpdate
import com.teldalor.pro.domain.model.AppUpdatePage
import com.teldalor.pro.domain.model.PluginCardUi
import com.teldalor.stub.proserver.RunningProServer
import com.teldalor.stub.proserver.startProServer
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

/** The marketplace and app-update jobs through the real view model, paging source and repositories against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class)
class MarketplaceJobsTest {
    private lateinit var server: RunningProServer
    private lateinit var services: AppServices
    /**
     * Unconfined, so each collector starts at once in the thread that launches it.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Events are ignored because the tests read presenter.size and snapshot() directly.
     */
    private val presenter = object : PagingDataPresenter<PluginCardUi>() {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<PluginCardUi>) = Unit
    }

    @BeforeTest
    fun start() {
        Dispatchers.setMain(Dispatchers.Unconfined)
        server = startProServer()
        services = AppServices(MapSettings(), config = GatewayConfig(server.baseUrl))
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        server.stop()
        Dispatchers.resetMain()
    }

    /** The names shown once the list has settled with [count] plugins. */
    private suspend fun shown(count: Int): List<String> = withTimeout(10_000) {
        // Polls every 20 ms until the size equals count and refresh is NotLoading. A null load
        // state means no PagingData has arrived yet, so the loop keeps going. Checking size alone
        // could match the list while a refresh is still running.
        while (presenter.size != count || presenter.loadStateFlow.value?.refresh !is LoadState.NotLoading) delay(20)
        presenter.snapshot().items.map { it.name }
    }

    /**
     * collectLatest drops the previous PagingData when a new one arrives, as it does after a query
     * change.
     */
    private fun viewModel() = MarketplaceViewModel(services.pluginRepository).also { viewModel ->
        scope.launch { viewModel.plugins.collectLatest(presenter::collectFrom) }
    }

    @Test
    fun browsingLoadsTheSecondPageWhenScrolledToTheEnd() = runBlocking<Unit> {
        viewModel()
        assertEquals("Markdown Preview", shown(20).first())
        // Reading index 19, the last of the first 20, marks it as accessed. That triggers the
        // append that brings the list to 32.
        presenter[19]
        assertEquals("Sync Conflict Helper", shown(32).last())
    }

    @Test
    fun searchShowsOnlyMatchesAndClearingItBringsTheWholeListBack() = runBlocking<Unit> {
        val viewModel = viewModel()
        shown(20)
        // The query narrows the list to these 4 plugins, and shown(4) waits for that refresh.
        viewModel.onEvent(MarketplaceEvent.QueryChanged("nora"))
        assertEquals(listOf("Markdown Preview", "Quick Notes", "Word Counter", "Snippet Library"), shown(4))
        viewModel.onEvent(MarketplaceEvent.QueryChanged("no such plugin"))
        shown(0)
        // Clearing the query brings back the unfiltered first page of 20.
        viewModel.onEvent(MarketplaceEvent.QueryChanged(""))
        shown(20)
    }

    @Test
    fun appUpdatesGiveTheNewestVersionFirstAndAMissingPairFailsWithTheServersMessage() = runBlocking<Unit> {
        val repository = services.appUpdateRepository
        // 1.10.0 counts as newer than 1.9.3, so versions are not ordered as plain strings.
        assertEquals("1.10.0", assertIs<ApiResult.Success<AppUpdate>>(repository.latest("windows", "stable")).data.version)
        // Page 1 with size 2 holds the two newest of the 3 releases.
        val page = assertIs<ApiResult.Success<AppUpdatePage>>(repository.list("windows", "stable", 1, 2)).data
        assertEquals(listOf("1.10.0", "1.9.3") to 3, page.list.map { it.version } to page.total)
        // No release exists for linux on stable, and the Failure carries the server's text
        // unchanged.
        val missing = assertIs<ApiResult.Failure>(repository.latest("linux", "stable"))
        assertEquals("No release for platform linux and channel stable", missing.message)
    }
}

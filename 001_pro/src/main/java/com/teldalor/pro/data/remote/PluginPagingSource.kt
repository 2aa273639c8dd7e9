/*
 * Feeds plugin cards to Paging using 1-based integer page keys. Each load asks the repository for
 * that page of the query, then maps success to a page with neighbouring keys and failure to a load
 * error.
 */
package com.teldalor.pro.data.remote

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.MarketplaceQuery
import com.teldalor.pro.domain.model.PluginCardUi
import com.teldalor.pro.domain.repository.PluginRepository

class PluginPagingSource(
    private val repository: PluginRepository,
    private val query: MarketplaceQuery,
) : PagingSource<Int, PluginCardUi>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, PluginCardUi> {
        // The initial load has no key, so it starts at page 1.
        val page = params.key ?: 1
        val result = repository.list(query.forPage(page, params.loadSize))
        return when (result) {
            is ApiResult.Success -> {
                val payload = result.data.toPluginPagePayload()
                // Assumes each earlier page held loadSize items; page 3 with loadSize 20 gives 60,
                // so a next key exists only while 60 < total.
                val loaded = page * params.loadSize
                LoadResult.Page(
                    data = payload.items,
                    prevKey = if (page == 1) null else page - 1,
                    nextKey = if (loaded < payload.total) page + 1 else null,
                )
            }
            is ApiResult.Failure -> LoadResult.Error(IllegalStateException(result.message, result.cause))
        }
    }

    override fun getRefreshKey(state: PagingState<Int, PluginCardUi>): Int? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor) ?: return null
        // prevKey + 1 and nextKey - 1 both recover the number of the page nearest the anchor.
        return page.prevKey?.plus(1) ?: page.nextKey?.minus(1)
    }
}

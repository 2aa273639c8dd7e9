/*
 * Checks how a plugin list response maps to PluginPagePayload and how PluginPagingSource picks the
 * next page key. The mapper falls back from id to uuid, from description to summary, and from an
 * author object's name to authorName. A price of 0 counts as free whether it comes as a number or
 * a string. Plugins with neither id nor uuid are dropped.
 */
package com.teldalor.pro.data.remote

import androidx.paging.PagingSource
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.MarketplaceQuery
import com.teldalor.pro.domain.repository.PluginRepository
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class PluginPagingTest {
    @Test
    fun mapperFallsBackToIdDescriptionAuthorObjectAndPriceAndDropsPluginsWithoutId() {
        val payload = Json.parseToJsonElement(
            """{"data":{"list":[
              {"id":"a","name":"A","description":"about a","author":{"name":"Ann"},"price":0},
              {"uuid":"b","name":"B","summary":"about b","authorName":"Bo","price":"4.5"},
              {"name":"no id"}]}}""",
        ).toPluginPagePayload()
        // Three entries arrive but only two map. The payload has no total field, and total equals
        // the two mapped items.
        assertEquals(2, payload.total)
        val (a, b) = payload.items
        assertEquals(listOf("a", "about a", "Ann", "true"), listOf(a.id, a.summary, a.authorName, a.isFree.toString()))
        assertEquals(listOf("b", "about b", "Bo", "false"), listOf(b.id, b.summary, b.authorName, b.isFree.toString()))
    }

    @Test
    fun nextPageOnlyWhileLoadedCountIsBelowTotal() = runBlocking {
        // Builds a repository that returns an empty list with the given total, loads the given
        // page with a size of 20, and returns the resulting next key.
        suspend fun nextKey(page: Int, total: Int): Int? {
            val repository = object : PluginRepository {
                override suspend fun list(query: MarketplaceQuery) = ApiResult.Success(Json.parseToJsonElement("""{"data":{"list":[],"total":$total}}"""))
            }
            val result = PluginPagingSource(repository, MarketplaceQuery()).load(PagingSource.LoadParams.Append(page, 20, false))
            return assertIs<PagingSource.LoadResult.Page<Int, *>>(result).nextKey
        }
        // A next page exists only while page × 20 is below the total: page 1 of 21 gives 2 and
        // page 1 of 20 gives null; page 2 of 41 gives 3 and page 2 of 40 gives null.
        assertEquals(listOf(2, null, 3, null), listOf(nextKey(1, 21), nextKey(1, 20), nextKey(2, 41), nextKey(2, 40)))
    }
}

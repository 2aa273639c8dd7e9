/*
 * Checks collectJsonPages, which asks a loader for pages starting at 1 and merges the named list
 * of every page into the first response's envelope. The page helper builds a Success with code,
 * data.list, total and page. Loading stops once the merged list reaches the total. A first
 * response without the list or a total comes back as the same object, and a failed page is passed
 * through. Pages that disagree with the request end in one generic failure.
 */
package com.teldalor.pro.data.remote

import com.teldalor.pro.core.common.ApiResult
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import strings.AppStrings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

class JsonPaginationTest {
    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    private fun page(page: Int, total: Int, vararg ids: Int) =
        ApiResult.Success(json("""{"code":0,"data":{"list":[${ids.joinToString()}],"total":$total,"page":$page}}"""))

    @Test
    fun pagesAreLoadedUntilTheTotalIsReachedAndMergedIntoTheEnvelope() = runTest {
        val requested = mutableListOf<Int>()
        // With a total of 3, page 1 brings ids 1 and 2 and page 2 brings id 3, so only pages 1 and
        // 2 are requested.
        val result = collectJsonPages("list") { p ->
            requested += p
            if (p == 1) page(1, 3, 1, 2) else page(2, 3, 3)
        }
        assertEquals(listOf(1, 2), requested)
        val data = assertIs<ApiResult.Success<JsonElement>>(result).data.jsonObject["data"]!!.jsonObject
        assertEquals(json("[1,2,3]"), data["list"]!!.jsonArray)
        // The merged envelope ends with page 2, the page number of the last page loaded.
        assertEquals("2", data["page"].toString())
    }

    @Test
    fun anUnpaginatedFirstPageIsReturnedUnchanged() = runTest {
        val bare = ApiResult.Success(json("""{"data":[1,2]}"""))
        assertSame(bare, collectJsonPages("list") { bare })
        val noTotal = ApiResult.Success(json("""{"list":[1]}"""))
        assertSame(noTotal, collectJsonPages("list") { noTotal })
    }

    @Test
    fun inconsistentPagesFail() = runTest {
        // All three inconsistent cases below return this same failure rather than any of the
        // loaded data.
        val failure = ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later)
        // A page other than the one asked for.
        assertEquals(failure, collectJsonPages("list") { p -> if (p == 1) page(1, 3, 1) else page(3, 3, 2) })
        // An empty page before the total is reached would loop forever.
        assertEquals(failure, collectJsonPages("list") { p -> if (p == 1) page(1, 3, 1) else page(p, 3) })
        // A later page without the list.
        assertEquals(failure, collectJsonPages("list") { p ->
            if (p == 1) page(1, 2, 1) else ApiResult.Success(JsonObject(mapOf("total" to json("2"))))
        })
    }

    @Test
    fun aFailedPageIsReturnedAsItIs() = runTest {
        val failure = ApiResult.Failure("offline")
        // The failure from page 2 is returned by identity, and page 1, already loaded, is dropped.
        assertSame(failure, collectJsonPages("list") { p -> if (p == 1) page(1, 2, 1) else failure })
    }
}

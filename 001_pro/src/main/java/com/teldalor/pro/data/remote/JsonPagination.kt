/*
 * Loads numbered pages through the caller's loader, starting at 1, until the records collected
 * under listKey reach the reported "total". It then returns one Success whose list holds every
 * collected record. When page 1 is an array, or an object without "total", it is returned as it
 * stands, as an unpaged response. Loader failures pass through unchanged. A malformed page, a
 * mismatched page number, or an empty page before the total is reached gives a generic failure.
 */
package com.teldalor.pro.data.remote

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import strings.AppStrings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

const val ACCOUNT_LIST_PAGE_SIZE = 100

/**
 * Loads pages until the collected records under [listKey] reach the reported "total",
 * then returns a single response whose list holds all records.
 */
suspend fun collectJsonPages(
    listKey: String,
    loadPage: suspend (Int) -> ApiResult<JsonElement>,
): ApiResult<JsonElement> {
    val records = mutableListOf<JsonElement>()
    var page = 1
    while (true) {
        val response = loadPage(page)
        if (response is ApiResult.Failure) return response
        response as ApiResult.Success
        val payload = response.data
        val data = payload.apiDataOrSelf()
        val dataObj = data as? JsonObject
        // Only page 1 may short-circuit like this; a later page lacking "total" fails at the next
        // checks.
        if (page == 1 && (data is JsonArray || (dataObj != null && !dataObj.containsKey("total")))) {
            return response
        }
        val obj = dataObj ?: return incompletePageFailure()
        val pageRecords = obj[listKey] as? JsonArray ?: return incompletePageFailure()
        val total = (obj["total"] as? JsonPrimitive)?.longOrNull ?: return incompletePageFailure()
        val returnedPage = (obj["page"] as? JsonPrimitive)?.intOrNull
        // A missing "page" field is accepted; only a present value that differs from the requested
        // page fails.
        if (total < 0 || returnedPage != null && returnedPage != page) return incompletePageFailure()
        records.addAll(pageRecords)
        // With total 250 and 100 records per page, sizes run 100, 200, 250, so merging happens on
        // page 3.
        if (records.size.toLong() >= total) {
            // Fields other than the list, such as "total" and "page", come from the last page
            // loaded.
            val mergedData = JsonObject(obj + (listKey to JsonArray(records)))
            // Rewraps the merged object in the outer envelope when the original payload carried
            // one under "data".
            val mergedBody = if (payload is JsonObject && payload.containsKey("data")) {
                JsonObject(payload + ("data" to mergedData))
            } else {
                mergedData
            }
            return ApiResult.Success(mergedBody)
        }
        // Stops a server that reports more records than it delivers from looping forever.
        if (pageRecords.isEmpty()) return incompletePageFailure()
        page++
    }
}

private fun incompletePageFailure(): ApiResult.Failure =
    ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later)

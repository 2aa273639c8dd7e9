/*
 * Sends one GET to /api/plugins whose query parameters come from PluginListQuery, and returns the
 * raw JSON through jsonCall. No bearer token is attached.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.data.remote.dto.PluginListQuery
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonElement

/** Client for the plugin marketplace. */
class PluginApiService(
    client: HttpClient,
    config: GatewayConfig = GatewayConfig(),
) : BaseApiService(client, config) {
    /** Null filters are left out of the query. */
    suspend fun list(query: PluginListQuery): ApiResult<JsonElement> = jsonCall {
        client.get(routes.api("/plugins")) {
            // page and pageSize are always sent; PluginListQuery defaults them to 1 and 20.
            parameter("page", query.page)
            parameter("pageSize", query.pageSize)
            // Only null is tested, so a blank keyword is still sent as keyword=.
            query.keyword?.let { parameter("keyword", it) }
            query.isFree?.let { parameter("isFree", it) }
            query.securityChecked?.let { parameter("securityChecked", it) }
            query.authorId?.let { parameter("authorId", it) }
            query.category?.let { parameter("category", it) }
            query.tag?.let { parameter("tag", it) }
            // Prices go out as Double text, so 10.0 is sent as 10.0, not 10.
            query.minPrice?.let { parameter("minPrice", it) }
            query.maxPrice?.let { parameter("maxPrice", it) }
            query.status?.let { parameter("status", it) }
            query.license?.let { parameter("license", it) }
            // orderBy and sort are forwarded as given, without checks here.
            query.orderBy?.let { parameter("orderBy", it) }
            query.sort?.let { parameter("sort", it) }
        }
    }
}

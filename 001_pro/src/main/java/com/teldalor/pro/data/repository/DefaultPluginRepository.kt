/*
 * Turns a domain marketplace query into the plugin API's list query and returns the raw JSON
 * response without parsing it.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.remote.api.PluginApiService
import com.teldalor.pro.data.remote.dto.PluginListQuery
import com.teldalor.pro.domain.model.MarketplaceQuery
import com.teldalor.pro.domain.repository.PluginRepository

import kotlinx.serialization.json.JsonElement

class DefaultPluginRepository(private val pluginApiService: PluginApiService) : PluginRepository {
    /**
     * Each field is copied one to one, except that the query text is sent as keyword. Nothing is
     * validated or defaulted here, so paging, price bounds and filters reach the service exactly
     * as the caller set them.
     */
    override suspend fun list(query: MarketplaceQuery): ApiResult<JsonElement> =
        pluginApiService.list(
            PluginListQuery(
                page = query.page,
                pageSize = query.pageSize,
                keyword = query.query,
                isFree = query.isFree,
                securityChecked = query.securityChecked,
                authorId = query.authorId,
                category = query.category,
                tag = query.tag,
                minPrice = query.minPrice,
                maxPrice = query.maxPrice,
                status = query.status,
                license = query.license,
                orderBy = query.orderBy,
                sort = query.sort,
            )
        )
}

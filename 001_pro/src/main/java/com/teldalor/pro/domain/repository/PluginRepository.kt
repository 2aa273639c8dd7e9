package com.teldalor.pro.domain.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.MarketplaceQuery
import kotlinx.serialization.json.JsonElement

interface PluginRepository {
    /** One page of the marketplace listing, as raw JSON. */
    suspend fun list(query: MarketplaceQuery): ApiResult<JsonElement>
}

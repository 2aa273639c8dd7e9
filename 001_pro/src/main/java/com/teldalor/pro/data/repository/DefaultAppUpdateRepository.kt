/*
 * Connects the message API's app update endpoints to the domain repository. Each method forwards
 * its arguments unchanged, then on success passes the response body to a mapper that builds the
 * domain result, while a Failure is returned as is.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.mapper.toAppUpdatePageResult
import com.teldalor.pro.data.mapper.toAppUpdateResult
import com.teldalor.pro.data.remote.api.MessageApiService
import com.teldalor.pro.domain.model.AppUpdate
import com.teldalor.pro.domain.model.AppUpdatePage
import com.teldalor.pro.domain.repository.AppUpdateRepository

class DefaultAppUpdateRepository(
    private val api: MessageApiService,
) : AppUpdateRepository {
    override suspend fun latest(platform: String, channel: String): ApiResult<AppUpdate> {
        // The mapper yields an ApiResult of its own, and that value is returned directly, so the
        // caller sees whatever outcome the mapping produces.
        return when (val result = api.latestAppUpdate(platform = platform, channel = channel)) {
            is ApiResult.Success -> result.data.toAppUpdateResult()
            is ApiResult.Failure -> result
        }
    }

    override suspend fun list(
        platform: String,
        channel: String,
        page: Int,
        pageSize: Int,
    ): ApiResult<AppUpdatePage> {
        // Page and pageSize reach the service exactly as given, with no range check here, and the
        // body is mapped to an AppUpdatePage in the same way that latest maps its single update.
        return when (
            val result = api.listAppUpdates(
                platform = platform,
                channel = channel,
                page = page,
                pageSize = pageSize,
            )
        ) {
            is ApiResult.Success -> result.data.toAppUpdatePageResult()
            is ApiResult.Failure -> result
        }
    }
}

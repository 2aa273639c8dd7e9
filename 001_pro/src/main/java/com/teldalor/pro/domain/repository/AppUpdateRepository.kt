/*
 * Reads published app releases for a platform and release channel.
 */
package com.teldalor.pro.domain.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.AppUpdate
import com.teldalor.pro.domain.model.AppUpdatePage

interface AppUpdateRepository {
    /**
     * The newest release for that platform and channel.
     */
    suspend fun latest(platform: String, channel: String): ApiResult<AppUpdate>

    /**
     * Returns one page of pageSize releases, and its total counts every matching release.
     */
    suspend fun list(platform: String, channel: String, page: Int, pageSize: Int): ApiResult<AppUpdatePage>
}

/*
 * Serves device settings from SettingApiService: settings for one target are fetched and mapped to
 * entries, the list of targets is gathered over pages, and deletion is passed straight through.
 * Failures from the service are returned unchanged.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.mapper.toDeviceSettingEntriesResult
import com.teldalor.pro.data.remote.ACCOUNT_LIST_PAGE_SIZE
import com.teldalor.pro.data.remote.api.SettingApiService
import com.teldalor.pro.data.remote.collectJsonPages
import com.teldalor.pro.data.remote.dto.SettingListQuery
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.repository.SettingRepository
import kotlinx.serialization.json.JsonElement

class DefaultSettingRepository(
    private val settingApiService: SettingApiService,
) : SettingRepository {
    override suspend fun listDeviceSettings(
        targetId: String,
        timestamp: Long,
        token: String,
    ): ApiResult<List<DeviceSettingEntry>> =
        when (val result = settingApiService.listSettings(SettingListQuery("device", targetId, timestamp), token)) {
            is ApiResult.Success -> result.data.toDeviceSettingEntriesResult()
            is ApiResult.Failure -> result
        }

    override suspend fun targets(token: String): ApiResult<JsonElement> =
        collectJsonPages("list") { page -> settingApiService.settingTargets(page, ACCOUNT_LIST_PAGE_SIZE, token) }

    override suspend fun deleteTarget(targetId: String, token: String): ApiResult<JsonElement> =
        settingApiService.deleteSettingTarget(targetId, token)
}

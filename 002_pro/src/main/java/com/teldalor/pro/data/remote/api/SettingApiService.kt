package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.data.mapper.toDeviceSettingEntriesResult
import com.teldalor.pro.data.remote.dto.SettingBatchSaveRequest
import com.teldalor.pro.data.remote.dto.SettingListQuery
import com.teldalor.pro.domain.model.DeviceSettingEntry
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonElement

/** Client for the synchronised settings and the targets (devices) they belong to. */
class SettingApiService(
    client: HttpClient,
    config: GatewayConfig = GatewayConfig(),
) : BaseApiService(client, config) {
    /** Entries of one target changed after [SettingListQuery.timestamp] (epoch milliseconds). */
    suspend fun listSettings(query: SettingListQuery, token: String): ApiResult<JsonElement> = jsonCall {
        client.get(routes.api("/settings")) {
            auth(token)
            parameter("type", query.type)
            parameter("targetId", query.targetId)
            parameter("timestamp", query.timestamp)
        }
    }

    /** Every device setting stored for [targetId]. */
    suspend fun pullRemoteSettings(token: String, targetId: String): ApiResult<List<DeviceSettingEntry>> =
        when (val result = listSettings(SettingListQuery("device", targetId, 0L), token)) {
            is ApiResult.Success -> result.data.toDeviceSettingEntriesResult()
            is ApiResult.Failure -> result
        }

    /** Saves the entries in one request; an entry replaces the stored one of the same type, target and key. */
    suspend fun batchSave(request: SettingBatchSaveRequest, token: String): ApiResult<JsonElement> = jsonCall {
        client.post(routes.api("/settings/batch")) {
            auth(token)
            setBody(request)
        }
    }

    /** One page of the account's setting targets. */
    suspend fun settingTargets(page: Int, pageSize: Int, token: String): ApiResult<JsonElement> = jsonCall {
        client.get(routes.api("/settings/targets")) {
            auth(token)
            parameter("page", page)
            parameter("pageSize", pageSize)
        }
    }

    /** Removes the target and every setting stored for it. */
    suspend fun deleteSettingTarget(targetId: String, token: String): ApiResult<JsonElement> = jsonCall {
        client.delete(routes.api("/settings/targets/${pathSegment(targetId)}")) { auth(token) }
    }
}

package com.teldalor.pro.domain.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.DeviceSettingEntry
import kotlinx.serialization.json.JsonElement

/** Settings the account stores on the server, one set per target device. */
interface SettingRepository {
    /** Entries of [targetId] changed after [timestamp]. */
    suspend fun listDeviceSettings(targetId: String, timestamp: Long, token: String): ApiResult<List<DeviceSettingEntry>>

    /** Every setting target of the account, all pages merged into one list. */
    suspend fun targets(token: String): ApiResult<JsonElement>

    suspend fun deleteTarget(targetId: String, token: String): ApiResult<JsonElement>
}

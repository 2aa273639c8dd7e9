package com.teldalor.pro.data.mapper

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.DeviceSettingEntry
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Entries without a key or a value are dropped; updatedAt stays null when the server sends none. */
fun JsonElement.toDeviceSettingEntriesResult(): ApiResult<List<DeviceSettingEntry>> {
    val records = dataListOrNull() ?: return unreadableDataFailure()
    return ApiResult.Success(
        records.mapNotNull { record ->
            val item = record as? JsonObject ?: return@mapNotNull null
            val key = item.text("key") ?: return@mapNotNull null
            val value = item["value"] ?: return@mapNotNull null
            DeviceSettingEntry(key = key, value = value, updatedAt = item.long("updatedAt"))
        },
    )
}

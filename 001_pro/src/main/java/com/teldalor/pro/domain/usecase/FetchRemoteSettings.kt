/*
 * Asks the repository for the device settings of an already normalized target, passing the fixed
 * value 1L and the fresh token, and returns the ApiResult unchanged.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.DeviceSettingEntry
import com.teldalor.pro.domain.repository.SettingRepository

private suspend fun fetchRemoteSettings(
    repository: SettingRepository,
    normalizedTargetId: String,
    freshToken: String,
): ApiResult<List<DeviceSettingEntry>> = repository.listDeviceSettings(
    normalizedTargetId,
    1L,
    freshToken,
)

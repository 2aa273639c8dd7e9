/*
 * Validates fetched entries against restoreKey. Callers must pass a Success, because any other
 * result fails the cast with ClassCastException.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.DeviceSettingEntry

internal fun validateRemoteSettings(
    result: ApiResult<List<DeviceSettingEntry>>,
    restoreKey: String?,
): Boolean = validEncryptedConfigurations((result as ApiResult.Success).data, restoreKey)

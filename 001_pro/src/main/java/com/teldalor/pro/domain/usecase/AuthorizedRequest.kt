package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.russhwolf.settings.Settings

/**
 * The request runs only while the scope is current and consent is held.
 */
internal suspend fun DeviceSettingsSyncService.authorizedRequest(
    scope: SettingsSyncScope,
    settings: Settings,
    request: suspend (String) -> ApiResult<*>,
    token: String
): ApiResult<*> = if (scope.isCurrent(settings) && hasSyncPrivacyConsent(settings)) {
    request(token)
} else {
    syncContextChanged()
}

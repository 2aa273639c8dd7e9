package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SettingsSyncScope
import com.russhwolf.settings.Settings

/**
 * The request runs only while the scope is current and consent is held, with the token of the
 * scope's session.
 */
internal suspend fun <T> DeviceSettingsSyncService.authorizedRequest(
    scope: SettingsSyncScope,
    settings: Settings,
    request: suspend (String) -> ApiResult<T>,
): ApiResult<T> = if (scope.isCurrent(settings) && hasSyncPrivacyConsent(settings)) {
    request(scope.session.session.accessToken)
} else {
    syncContextChanged()
}

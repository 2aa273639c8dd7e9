/*
 * Outcomes of a device-trust refresh: the device list on success, a refused token, or any other
 * failure.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.service.account.AccountDeviceTrustedIdentity

sealed interface AccountDeviceTrustRefreshResult {
    data class Success(val devices: List<AccountDeviceTrustedIdentity>) : AccountDeviceTrustRefreshResult
    data object Unauthorized : AccountDeviceTrustRefreshResult
    data object Failure : AccountDeviceTrustRefreshResult
}

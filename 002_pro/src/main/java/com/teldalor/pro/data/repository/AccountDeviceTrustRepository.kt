/*
 * Loads every page of the account's devices through collectJsonPages, giving it the "list" key and
 * a lambda that loads one page. The collected data is then mapped to AccountDeviceTrustedIdentity
 * values. The result is Success with those identities, Unauthorized for a 401, or Failure for any
 * other error or when dataListOrNull finds no list.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.mapper.dataListOrNull
import com.teldalor.pro.data.mapper.text
import com.teldalor.pro.data.remote.ACCOUNT_LIST_PAGE_SIZE
import com.teldalor.pro.data.remote.api.ApiHttpStatusException
import com.teldalor.pro.data.remote.api.UserApiService
import com.teldalor.pro.data.remote.collectJsonPages
import com.teldalor.pro.domain.usecase.AccountDeviceTrustRefreshResult
import com.teldalor.pro.domain.usecase.AccountDeviceTrustSource
import com.teldalor.service.account.AccountDeviceTrustedIdentity
import kotlinx.serialization.json.JsonObject

/** The login devices of the account, read from every page of the user API's device list. */
class AccountDeviceTrustRepository(
    private val userApiService: UserApiService,
) : AccountDeviceTrustSource {
    /** Devices without a device key are skipped; a 401 answer means the token is no longer valid. */
    override suspend fun refresh(token: String): AccountDeviceTrustRefreshResult =
        when (val result = collectJsonPages("list") { page -> userApiService.devices(page, ACCOUNT_LIST_PAGE_SIZE, token) }) {
            is ApiResult.Success -> result.data.dataListOrNull()?.let { records ->
                AccountDeviceTrustRefreshResult.Success(
                    records.mapNotNull { record ->
                        val device = record as? JsonObject ?: return@mapNotNull null
                        // A record that is not an object, or has no deviceKey, is dropped. A
                        // missing name or type becomes an empty string.
                        AccountDeviceTrustedIdentity(
                            deviceKey = device.text("deviceKey") ?: return@mapNotNull null,
                            deviceName = device.text("deviceName").orEmpty(),
                            deviceType = device.text("deviceType").orEmpty(),
                        )
                    },
                )
            } ?: AccountDeviceTrustRefreshResult.Failure
            is ApiResult.Failure -> if ((result.cause as? ApiHttpStatusException)?.status == 401) {
                // Only a cause of type ApiHttpStatusException with status 401 leads here; other
                // status codes fall through to Failure.
                AccountDeviceTrustRefreshResult.Unauthorized
            } else {
                // Transport errors, other statuses and causes that are not HTTP errors all land
                // here.
                AccountDeviceTrustRefreshResult.Failure
            }
        }
}

/*
 * Implements UserRepository by handing each call to UserApiService and wrapping plain arguments
 * into request DTOs where the service takes a body. Every method except devices returns the
 * service's ApiResult as it comes back. devices instead gathers several pages through
 * collectJsonPages. The class holds no state besides the service, so its calls can be made in any
 * order.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.remote.ACCOUNT_LIST_PAGE_SIZE
import com.teldalor.pro.data.remote.api.UserApiService
import com.teldalor.pro.data.remote.collectJsonPages
import com.teldalor.pro.data.remote.dto.AccountConsentWithdrawRequest
import com.teldalor.pro.data.remote.dto.AccountDeletionApplyRequest
import com.teldalor.pro.data.remote.dto.AccountDeletionWithdrawRequest
import com.teldalor.pro.data.remote.dto.ChangePasswordRequest
import com.teldalor.pro.data.remote.dto.RefreshTokenRequest
import com.teldalor.pro.domain.model.UpdateProfileCommand
import com.teldalor.pro.domain.repository.UserRepository
import kotlinx.serialization.json.JsonElement

class DefaultUserRepository(
    private val userApiService: UserApiService,
) : UserRepository {
    /**
     * The refresh token travels in the request body, and no access token is passed, so this call
     * works even when the access token has expired.
     */
    override suspend fun refreshToken(refreshToken: String): ApiResult<JsonElement> =
        userApiService.refreshToken(RefreshTokenRequest(refreshToken))

    override suspend fun profile(token: String): ApiResult<JsonElement> = userApiService.profile(token)

    /**
     * The command is handed over as it is, with no request DTO built here.
     */
    override suspend fun updateProfile(command: UpdateProfileCommand, token: String): ApiResult<JsonElement> =
        userApiService.updateProfile(command, token)

    override suspend fun withdrawProfileReview(token: String): ApiResult<JsonElement> =
        userApiService.withdrawProfileReview(token)

    /**
     * Both passwords go into one ChangePasswordRequest, old first and new second, and the access
     * token is passed separately.
     */
    override suspend fun changePassword(
        oldPassword: String,
        newPassword: String,
        token: String,
    ): ApiResult<JsonElement> = userApiService.changePassword(ChangePasswordRequest(oldPassword, newPassword), token)

    /**
     * collectJsonPages asks for pages of ACCOUNT_LIST_PAGE_SIZE devices and merges their "list"
     * arrays. That merged reply is how the interface's promise of every device in one list is met.
     */
    override suspend fun devices(token: String): ApiResult<JsonElement> =
        collectJsonPages("list") { page -> userApiService.devices(page, ACCOUNT_LIST_PAGE_SIZE, token) }

    override suspend fun removeDevice(id: Long, token: String): ApiResult<JsonElement> =
        userApiService.removeDevice(id, token)

    /**
     * The password goes in the request body so the server can confirm the withdrawal.
     */
    override suspend fun withdrawAccountConsent(password: String, token: String): ApiResult<JsonElement> =
        userApiService.withdrawAccountConsent(AccountConsentWithdrawRequest(password), token)

    override suspend fun currentAccountDeletion(token: String): ApiResult<JsonElement> =
        userApiService.currentAccountDeletion(token)

    override suspend fun accountDeletionEligibility(token: String): ApiResult<JsonElement> =
        userApiService.accountDeletionEligibility(token)

    /** The user has typed the password to confirm, so confirm is always sent as true. */
    override suspend fun applyAccountDeletion(
        requestId: String,
        password: String,
        token: String,
    ): ApiResult<JsonElement> =
        userApiService.applyAccountDeletion(AccountDeletionApplyRequest(requestId, password, confirm = true), token)

    /**
     * requestId is passed to the service as its own argument, while withdrawId travels inside the
     * AccountDeletionWithdrawRequest body.
     */
    override suspend fun withdrawAccountDeletion(
        requestId: String,
        withdrawId: String,
        token: String,
    ): ApiResult<JsonElement> =
        userApiService.withdrawAccountDeletion(requestId, AccountDeletionWithdrawRequest(withdrawId), token)
}

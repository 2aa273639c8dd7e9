package com.teldalor.pro.domain.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.UpdateProfileCommand
import kotlinx.serialization.json.JsonElement

/** Calls on the signed-in account; [token] is the access token and every reply stays raw JSON. */
interface UserRepository {
    suspend fun refreshToken(refreshToken: String): ApiResult<JsonElement>

    suspend fun profile(token: String): ApiResult<JsonElement>

    suspend fun updateProfile(command: UpdateProfileCommand, token: String): ApiResult<JsonElement>

    suspend fun withdrawProfileReview(token: String): ApiResult<JsonElement>

    suspend fun changePassword(oldPassword: String, newPassword: String, token: String): ApiResult<JsonElement>

    /** Every login device of the account, all pages merged into one list. */
    suspend fun devices(token: String): ApiResult<JsonElement>

    suspend fun removeDevice(id: Long, token: String): ApiResult<JsonElement>

    suspend fun withdrawAccountConsent(password: String, token: String): ApiResult<JsonElement>

    suspend fun currentAccountDeletion(token: String): ApiResult<JsonElement>

    suspend fun accountDeletionEligibility(token: String): ApiResult<JsonElement>

    suspend fun applyAccountDeletion(requestId: String, password: String, token: String): ApiResult<JsonElement>

    suspend fun withdrawAccountDeletion(requestId: String, withdrawId: String, token: String): ApiResult<JsonElement>
}

/*
 * Builds request objects for the user API's login, registration and password reset calls, and
 * returns each raw JSON response wrapped in ApiResult, leaving parsing to the caller. Both login
 * methods use the same service call and differ only in the fields they set on LoginRequest.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.remote.api.UserApiService
import com.teldalor.pro.data.remote.dto.LoginRequest
import com.teldalor.pro.data.remote.dto.RegisterRequest
import com.teldalor.pro.data.remote.dto.ResetPasswordRequest
import com.teldalor.pro.domain.model.AccountConsent
import com.teldalor.pro.domain.repository.AuthRepository

import kotlinx.serialization.json.JsonElement

class DefaultAuthRepository(
    private val userApiService: UserApiService,
) : AuthRepository {
    /**
     * Sets accountManagement to true and passes no consent, so the consent field takes whatever
     * default LoginRequest declares.
     */
    override suspend fun loginForAccountManagement(email: String, password: String): ApiResult<JsonElement> {
        return userApiService.login(
            LoginRequest(
                accountManagement = true,
                email = email,
                password = password,
            )
        )
    }

    /**
     * Sends the consent along with the credentials and leaves accountManagement at its default
     * value.
     */
    override suspend fun login(email: String, password: String, consent: AccountConsent): ApiResult<JsonElement> {
        return userApiService.login(
            LoginRequest(
                email = email,
                password = password,
                consent = consent,
            )
        )
    }

    override suspend fun register(
        name: String,
        email: String,
        password: String,
        consent: AccountConsent,
    ): ApiResult<JsonElement> {
        // The name is the only field adjusted here: a name of only whitespace is sent as null
        // instead of the text given.
        return userApiService.register(
            RegisterRequest(
                email = email,
                password = password,
                consent = consent,
                name = name.takeIf { it.isNotBlank() },
            )
        )
    }

    /**
     * Only the email is forwarded, and the service takes it as a plain argument rather than as a
     * request object.
     */
    override suspend fun requestPasswordReset(email: String): ApiResult<JsonElement> {
        return userApiService.forgotPassword(email)
    }

    /**
     * The email, reset code and new password travel together in one request, so the service
     * receives all three in a single call.
     */
    override suspend fun resetPassword(email: String, code: String, newPassword: String): ApiResult<JsonElement> {
        return userApiService.resetPassword(
            ResetPasswordRequest(
                email = email,
                code = code,
                newPassword = newPassword,
            )
        )
    }
}

/*
 * Declares the account calls made before a session exists. None of them takes an access token;
 * each works from email, password, consent or a reset code.
 */
package com.teldalor.pro.domain.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.domain.model.AccountConsent
import kotlinx.serialization.json.JsonElement

/** Sign-in, registration and password recovery; every reply stays raw JSON. */
interface AuthRepository {
    /**
     * Unlike login, this call sends no AccountConsent.
     */
    suspend fun loginForAccountManagement(email: String, password: String): ApiResult<JsonElement>

    /**
     * The consent is sent together with the credentials.
     */
    suspend fun login(email: String, password: String, consent: AccountConsent): ApiResult<JsonElement>

    /**
     * Registration sends the consent along with the new account's name, email and password.
     */
    suspend fun register(
        name: String,
        email: String,
        password: String,
        consent: AccountConsent,
    ): ApiResult<JsonElement>

    /**
     * Starts recovery for email; resetPassword then completes it with the code.
     */
    suspend fun requestPasswordReset(email: String): ApiResult<JsonElement>

    suspend fun resetPassword(email: String, code: String, newPassword: String): ApiResult<JsonElement>
}

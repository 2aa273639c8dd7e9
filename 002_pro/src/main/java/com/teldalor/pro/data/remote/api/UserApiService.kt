/*
 * Maps each account route to one Ktor call inside jsonCall, so every method returns the server's
 * JSON, or a Failure with the server's message, instead of throwing. Login, register, the
 * password-recovery routes and token refresh send no bearer token. Every other method calls
 * auth(token) before setting its body.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.data.remote.dto.AccountConsentWithdrawRequest
import com.teldalor.pro.data.remote.dto.AccountDeletionApplyRequest
import com.teldalor.pro.data.remote.dto.AccountDeletionWithdrawRequest
import com.teldalor.pro.data.remote.dto.ChangePasswordRequest
import com.teldalor.pro.data.remote.dto.ForgotPasswordRequest
import com.teldalor.pro.data.remote.dto.LoginRequest
import com.teldalor.pro.data.remote.dto.RefreshTokenRequest
import com.teldalor.pro.data.remote.dto.RegisterRequest
import com.teldalor.pro.data.remote.dto.ResetPasswordRequest
import com.teldalor.pro.domain.model.UpdateProfileCommand
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.JsonElement

/** Client for the account routes: sign-in, profile, devices, consent and account deletion. */
class UserApiService(
    client: HttpClient,
    config: GatewayConfig = GatewayConfig(),
) : BaseApiService(client, config) {
    suspend fun login(request: LoginRequest): ApiResult<JsonElement> = jsonCall {
        // Sent without a token; the whole LoginRequest is the body.
        client.post(routes.api("/auth/login")) { setBody(request) }
    }

    suspend fun register(request: RegisterRequest): ApiResult<JsonElement> = jsonCall {
        client.post(routes.api("/auth/register")) { setBody(request) }
    }

    /**
     * Only the email is sent, wrapped in ForgotPasswordRequest.
     */
    suspend fun forgotPassword(email: String): ApiResult<JsonElement> = jsonCall {
        client.post(routes.api("/auth/password/forgot")) { setBody(ForgotPasswordRequest(email)) }
    }

    suspend fun resetPassword(request: ResetPasswordRequest): ApiResult<JsonElement> = jsonCall {
        // The ResetPasswordRequest is sent as is, with no token attached.
        client.post(routes.api("/auth/password/reset")) { setBody(request) }
    }

    /**
     * No bearer token here: the refresh request alone goes in the body.
     */
    suspend fun refreshToken(request: RefreshTokenRequest): ApiResult<JsonElement> = jsonCall {
        client.post(routes.api("/auth/refresh")) { setBody(request) }
    }

    /**
     * Reads the profile with GET; updateProfile writes to the same path with PUT.
     */
    suspend fun profile(token: String): ApiResult<JsonElement> = jsonCall {
        client.get(routes.api("/user/profile")) { auth(token) }
    }

    /**
     * Sends the edited profile as a multipart form: text parts "name" and "signature" when given,
     * and the picture as the "avatar" file part.
     */
    suspend fun updateProfile(command: UpdateProfileCommand, token: String): ApiResult<JsonElement> = jsonCall {
        client.put(routes.api("/user/profile")) {
            auth(token)
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // A null field adds no part, but an empty string is still sent as an empty
                        // part.
                        command.name?.let { append("name", it) }
                        command.signature?.let { append("signature", it) }
                        command.avatar?.let { avatar ->
                            append(
                                key = "avatar",
                                value = avatar.bytes,
                                headers = Headers.build {
                                    // The file name is always the literal avatar, whatever the
                                    // picture's format. Only the Content-Type header gives its
                                    // type.
                                    append(HttpHeaders.ContentDisposition, "filename=\"avatar\"")
                                    append(HttpHeaders.ContentType, avatar.contentType)
                                },
                            )
                        }
                    },
                ),
            )
        }
    }

    /** Takes back the profile change that awaits review. */
    suspend fun withdrawProfileReview(token: String): ApiResult<JsonElement> = jsonCall {
        // Sends no body, only the bearer token.
        client.post(routes.api("/user/profile/review/withdraw")) { auth(token) }
    }

    suspend fun changePassword(request: ChangePasswordRequest, token: String): ApiResult<JsonElement> = jsonCall {
        // Uses PUT, with the ChangePasswordRequest as the body.
        client.put(routes.api("/user/password")) {
            auth(token)
            setBody(request)
        }
    }

    /** One page of the devices signed in to the account. */
    suspend fun devices(page: Int, pageSize: Int, token: String): ApiResult<JsonElement> = jsonCall {
        // page and pageSize are passed through without range checks.
        client.get(routes.api("/user/devices")) {
            auth(token)
            parameter("page", page)
            parameter("pageSize", pageSize)
        }
    }

    suspend fun removeDevice(id: Long, token: String): ApiResult<JsonElement> = jsonCall {
        // id is a Long, so its digits need no encoding, unlike the string ids that go through
        // pathSegment.
        client.delete(routes.api("/user/devices/$id")) { auth(token) }
    }

    suspend fun withdrawAccountConsent(
        request: AccountConsentWithdrawRequest,
        token: String,
    ): ApiResult<JsonElement> = jsonCall {
        // An authenticated POST with the withdrawal request as its body.
        client.post(routes.api("/user/consent/withdraw")) {
            auth(token)
            setBody(request)
        }
    }

    suspend fun currentAccountDeletion(token: String): ApiResult<JsonElement> = jsonCall {
        // A GET of the deletion state, on the same path that applyAccountDeletion posts to.
        client.get(routes.api("/user/deletion")) { auth(token) }
    }

    suspend fun accountDeletionEligibility(token: String): ApiResult<JsonElement> = jsonCall {
        // A GET on the eligibility sub-path; it sends no body.
        client.get(routes.api("/user/deletion/eligibility")) { auth(token) }
    }

    /** The request's id names this application, so a retry is not applied twice. */
    suspend fun applyAccountDeletion(request: AccountDeletionApplyRequest, token: String): ApiResult<JsonElement> =
        jsonCall {
            // A POST to the path that currentAccountDeletion reads with GET.
            client.post(routes.api("/user/deletion")) {
                auth(token)
                setBody(request)
            }
        }

    /**
     * requestId names the application in the path, while the body carries the withdrawal's own id.
     */
    suspend fun withdrawAccountDeletion(
        requestId: String,
        request: AccountDeletionWithdrawRequest,
        token: String,
    ): ApiResult<JsonElement> = jsonCall {
        // pathSegment percent-encodes requestId, including any slash, so "a/b" becomes "a%2Fb" and
        // stays one segment.
        client.post(routes.api("/user/deletion/${pathSegment(requestId)}/withdraw")) {
            auth(token)
            setBody(request)
        }
    }
}

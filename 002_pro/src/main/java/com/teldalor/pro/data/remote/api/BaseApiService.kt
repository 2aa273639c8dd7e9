package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.core.network.ProApiJson
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import strings.AppStrings

/** A response outside 2xx; [message] is the server's own when it sent one. */
class ApiHttpStatusException(val status: Int, override val message: String) : Exception(message)

/** The Pro API's paths under [baseUrl]. */
class ApiRoutes(private val baseUrl: String) {
    fun api(path: String): String = "$baseUrl/api$path"

    fun feedback(suffix: String = ""): String = api("/feedback$suffix")
}

/**
 * Common ground of the API clients: every call yields an [ApiResult], a status outside 2xx becomes
 * a Failure carrying the "message" of the server's envelope, and a transport error a Failure with
 * a generic message.
 */
abstract class BaseApiService(
    val client: HttpClient,
    config: GatewayConfig = GatewayConfig(),
) {
    internal val routes = ApiRoutes(config.baseUrl)

    internal fun HttpRequestBuilder.auth(token: String) {
        bearerAuth(token)
    }

    internal fun pathSegment(value: String): String = value.encodeURLPathPart()

    /** The body as raw JSON; an empty body reads as JsonNull. */
    internal suspend fun jsonCall(request: suspend () -> HttpResponse): ApiResult<JsonElement> =
        responseCall(request) { response ->
            response.bodyAsText().takeIf(String::isNotBlank)?.let(ProApiJson::parseToJsonElement) ?: JsonNull
        }

    internal suspend fun <T> responseCall(
        request: suspend () -> HttpResponse,
        read: suspend (HttpResponse) -> T,
    ): ApiResult<T> = try {
        val response = request()
        if (response.status.isSuccess()) {
            ApiResult.Success(read(response))
        } else {
            val message = serverMessage(response) ?: AppStrings.ui_operation_failed_please_try_again_later
            ApiResult.Failure(message, ApiHttpStatusException(response.status.value, message))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiHttpStatusException) {
        ApiResult.Failure(e.message, e)
    } catch (e: Exception) {
        ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later, e)
    }

    private suspend fun serverMessage(response: HttpResponse): String? = runCatching {
        val body = ProApiJson.parseToJsonElement(response.bodyAsText()) as? JsonObject
        (body?.get("message") as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)
    }.getOrNull()
}

package com.teldalor.pro.core.common

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Outcome of one call to the Pro API: the decoded data, or a message that can be shown as it is.
 */
sealed interface ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>

    data class Failure(val message: String, val cause: Throwable? = null) : ApiResult<Nothing>
}

/** The `data` member of the server's envelope, or the payload itself when it has none. */
fun JsonElement.apiDataOrSelf(): JsonElement = (this as? JsonObject)?.get("data") ?: this

@JvmName("apiDataOfPayload")
fun apiDataOrSelf(payload: JsonElement): JsonElement = payload.apiDataOrSelf()

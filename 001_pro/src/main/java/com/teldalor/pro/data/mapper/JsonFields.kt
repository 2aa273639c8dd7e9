package com.teldalor.pro.data.mapper

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import strings.AppStrings

/** Decodes server DTOs; unknown keys are skipped and a null for a defaulted field takes the default. */
internal val mapperJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

/** The envelope's data (or the payload itself) as an object. */
internal fun JsonElement.dataObjectOrNull(): JsonObject? = apiDataOrSelf() as? JsonObject

/** The records of a list reply: data itself when it is an array, else its "list" array. */
internal fun JsonElement.dataListOrNull(): JsonArray? =
    when (val data = apiDataOrSelf()) {
        is JsonArray -> data
        is JsonObject -> data["list"] as? JsonArray
        else -> null
    }

/** The first of [keys] holding non-blank text, trimmed. */
internal fun JsonObject.text(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
    (get(key) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun JsonObject.long(vararg keys: String): Long? = keys.firstNotNullOfOrNull { key ->
    (get(key) as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.trim()?.toLongOrNull() }
}

internal fun JsonObject.double(vararg keys: String): Double? = keys.firstNotNullOfOrNull { key ->
    (get(key) as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.trim()?.toDoubleOrNull() }
}

/** JSON booleans, and 1 or 0 as numbers. */
internal fun JsonObject.flag(vararg keys: String): Boolean? = keys.firstNotNullOfOrNull { key ->
    (get(key) as? JsonPrimitive)?.let { it.booleanOrNull ?: it.longOrNull?.let { number -> number != 0L } }
}

/** A success whose body cannot be read. */
internal fun unreadableDataFailure(): ApiResult.Failure =
    ApiResult.Failure(AppStrings.ui_data_cannot_displayed_moment_please_try_again_later)

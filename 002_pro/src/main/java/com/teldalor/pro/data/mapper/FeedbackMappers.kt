/*
 * Turns Pro API feedback replies, given as JSON elements, into ApiResult values for the domain
 * models. List, page and operation replies decode DTOs inside decodeOrFailure, which turns an
 * IllegalArgumentException into the unreadable-data failure. Case and attachment replies are read
 * field by field from the data object, and a missing uuid fails the whole reply. Operation replies
 * that report false become a Failure carrying the reply's message or the generic failed text.
 */
package com.teldalor.pro.data.mapper

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.data.remote.dto.FeedbackCategoriesDataDto
import com.teldalor.pro.data.remote.dto.FeedbackCategoryDto
import com.teldalor.pro.data.remote.dto.FeedbackListDataDto
import com.teldalor.pro.data.remote.dto.FeedbackOperationDataDto
import com.teldalor.pro.domain.model.FeedbackAttachment
import com.teldalor.pro.domain.model.FeedbackCase
import com.teldalor.pro.domain.model.FeedbackCategory
import com.teldalor.pro.domain.model.FeedbackOperationResult
import com.teldalor.pro.domain.model.FeedbackPage
import com.teldalor.pro.domain.model.FeedbackSummary
import com.teldalor.pro.domain.model.FeedbackSupplement
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import strings.AppStrings

/** Categories without a key are dropped; a blank label shows the key. */
fun JsonElement.toFeedbackCategoriesResult(): ApiResult<List<FeedbackCategory>> = decodeOrFailure {
    // The data may be a bare array or an object holding a list. Keys and labels are trimmed, so
    // key " a " with label " " gives the category ("a", "a").
    when (val data = apiDataOrSelf()) {
        is JsonArray -> mapperJson.decodeFromJsonElement(ListSerializer(FeedbackCategoryDto.serializer()), data)
        else -> mapperJson.decodeFromJsonElement(FeedbackCategoriesDataDto.serializer(), data).list
    }.filter { it.key.isNotBlank() }
        .map { FeedbackCategory(it.key.trim(), it.label.trim().ifEmpty { it.key.trim() }) }
}

/** Rows without a uuid are dropped. */
fun JsonElement.toFeedbackPageResult(): ApiResult<FeedbackPage> = decodeOrFailure {
    val page = mapperJson.decodeFromJsonElement(FeedbackListDataDto.serializer(), apiDataOrSelf())
    // The total is copied from the reply, not recounted after rows with a blank uuid are dropped,
    // so it can exceed the number of items.
    FeedbackPage(
        items = page.list.filter { it.uuid.isNotBlank() }.map {
            FeedbackSummary(
                uuid = it.uuid,
                type = it.issueType,
                content = it.content,
                category = it.category,
                platform = it.platform,
                status = it.status,
                createdAt = it.createdAt,
                updatedAt = it.updatedAt,
                unread = it.unread,
            )
        },
        total = page.total,
    )
}

/**
 * Only the data object and its uuid are required. The content falls back to empty and the version
 * to 0. Supplements without content are left out, and so are attachments without a uuid.
 */
fun JsonElement.toFeedbackCaseResult(): ApiResult<FeedbackCase> {
    val data = dataObjectOrNull() ?: return unreadableDataFailure()
    val uuid = data.text("uuid") ?: return unreadableDataFailure()
    return ApiResult.Success(
        FeedbackCase(
            uuid = uuid,
            type = data.text("issueType"),
            content = data.text("content").orEmpty(),
            category = data.text("category"),
            platform = data.text("platform"),
            appVersion = data.text("appVersion"),
            contact = data.text("contact"),
            status = data.text("status"),
            createdAt = data.text("createdAt"),
            updatedAt = data.text("updatedAt"),
            version = data.long("version")?.toInt() ?: 0,
            reply = data.text("reply"),
            supplements = data.objects("supplements").mapNotNull { item ->
                item.text("content")?.let { FeedbackSupplement(it, item.text("createdAt")) }
            },
            attachments = data.objects("attachments").mapNotNull { it.toFeedbackAttachmentOrNull() },
        ),
    )
}

fun JsonElement.toFeedbackAttachmentResult(): ApiResult<FeedbackAttachment> =
    dataObjectOrNull()?.toFeedbackAttachmentOrNull()?.let { ApiResult.Success(it) } ?: unreadableDataFailure()

/** A reply whose success is false becomes a Failure with the server's message. */
fun JsonElement.toFeedbackOperationResult(): ApiResult<FeedbackOperationResult> {
    val operation = decodeOrFailure {
        mapperJson.decodeFromJsonElement(FeedbackOperationDataDto.serializer(), apiDataOrSelf())
    }
    // decodeOrFailure gives either a Success or the unreadable-data result, and that result is
    // passed on unchanged.
    if (operation !is ApiResult.Success) return operation as ApiResult.Failure
    val data = operation.data
    // operationFailure runs on this whole reply element, so the message is looked up there and not
    // in the decoded data.
    if (!data.success) return operationFailure()
    return ApiResult.Success(FeedbackOperationResult(data.success, data.status, data.version))
}

/**
 * The data may be a bare boolean or an object with "success"; only an explicit false fails, since
 * the call itself already succeeded.
 */
fun JsonElement.toBooleanOperationResult(): ApiResult<Boolean> {
    // For example, a data of 1 or an array gives null here and so ends as a Success.
    val success = when (val data = apiDataOrSelf()) {
        is JsonPrimitive -> data.booleanOrNull
        is JsonObject -> data.flag("success")
        else -> null
    }
    // The Success always carries true, never the decoded value.
    return if (success == false) operationFailure() else ApiResult.Success(true)
}

/** The uuid of the submitted case, given as the data itself or as its "uuid". */
fun JsonElement.toSubmissionReferenceResult(): ApiResult<String> {
    // A JSON null has no content, and a blank string trims to empty, so both end as the
    // unreadable-data failure. A number such as 42 is taken as the uuid "42".
    val uuid = when (val data = apiDataOrSelf()) {
        is JsonPrimitive -> data.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        is JsonObject -> data.text("uuid")
        else -> null
    }
    return uuid?.let { ApiResult.Success(it) } ?: unreadableDataFailure()
}

/**
 * Returns null when there is no uuid text, and a missing file name becomes empty.
 */
private fun JsonObject.toFeedbackAttachmentOrNull(): FeedbackAttachment? {
    val uuid = text("uuid") ?: return null
    return FeedbackAttachment(
        uuid = uuid,
        fileName = text("originalName", "fileName").orEmpty(),
        size = long("size"),
        contentType = text("contentType"),
        createdAt = text("createdAt"),
    )
}

/**
 * A missing key or a value that is not an array gives an empty list, and elements that are not
 * objects are skipped.
 */
private fun JsonObject.objects(key: String): List<JsonObject> =
    (get(key) as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

/**
 * The generic failed text is used when no message can be read from the reply.
 */
private fun JsonElement.operationFailure(): ApiResult.Failure =
    ApiResult.Failure(displaySuccessMessageOrNull(this) ?: AppStrings.ui_operation_failed)

/**
 * Exceptions other than IllegalArgumentException are not caught and reach the caller.
 */
private inline fun <T> decodeOrFailure(decode: () -> T): ApiResult<T> =
    try {
        ApiResult.Success(decode())
    } catch (_: IllegalArgumentException) {
        // SerializationException is an IllegalArgumentException.
        unreadableDataFailure()
    }

/*
 * Turns feedback calls on FeedbackApiService into domain results for the FeedbackRepository
 * contract, and keeps no state apart from the api it is given. Each method cleans its input, calls
 * the api once and then branches on the ApiResult. On Success a mapper extension converts the
 * payload, and that conversion returns an ApiResult of its own, so it can still yield a Failure.
 * On Failure the response is returned unchanged. Upload is the only method that can fail before
 * any network call, and download passes the api result through without any mapping.
 */
package com.teldalor.pro.data.repository

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.data.mapper.toBooleanOperationResult
import com.teldalor.pro.data.mapper.toFeedbackAttachmentResult
import com.teldalor.pro.data.mapper.toFeedbackCaseResult
import com.teldalor.pro.data.mapper.toFeedbackCategoriesResult
import com.teldalor.pro.data.mapper.toFeedbackOperationResult
import com.teldalor.pro.data.mapper.toFeedbackPageResult
import com.teldalor.pro.data.mapper.toSubmissionReferenceResult
import com.teldalor.pro.data.remote.api.FeedbackApiService
import com.teldalor.pro.data.remote.dto.FeedbackSubmitRequest
import com.teldalor.pro.data.remote.dto.FeedbackUpdateRequest
import com.teldalor.pro.domain.model.FeedbackAttachment
import com.teldalor.pro.domain.model.FeedbackCase
import com.teldalor.pro.domain.model.FeedbackCategory
import com.teldalor.pro.domain.model.FeedbackDownload
import com.teldalor.pro.domain.model.FeedbackDraft
import com.teldalor.pro.domain.model.FeedbackListQuery
import com.teldalor.pro.domain.model.FeedbackOperationResult
import com.teldalor.pro.domain.model.FeedbackPage
import com.teldalor.pro.domain.model.FeedbackTransferProgress
import com.teldalor.pro.domain.model.FeedbackUpdate
import com.teldalor.pro.domain.model.FeedbackUpload
import com.teldalor.pro.domain.model.SUPPORTED_FEEDBACK_ATTACHMENT_EXTENSIONS
import com.teldalor.pro.domain.repository.FeedbackRepository
import strings.AppStrings

/**
 * The Failure branches type-check only because a Failure value fits whichever ApiResult type each
 * method declares, so the api's error reaches callers untouched.
 */
class DefaultFeedbackRepository(
    private val api: FeedbackApiService,
) : FeedbackRepository {
    override suspend fun categories(): ApiResult<List<FeedbackCategory>> =
        when (val response = api.categories()) {
            is ApiResult.Success -> response.data.toFeedbackCategoriesResult()
            is ApiResult.Failure -> response
        }

    /**
     * Token is nullable only here, so a submission can go out without one; every other method
     * requires a token. Content is trimmed but never nulled, while blank category or contact such
     * as "  " become null rather than empty strings.
     */
    override suspend fun submit(draft: FeedbackDraft, token: String?): ApiResult<String> =
        when (
            val response = api.submit(
                FeedbackSubmitRequest(
                    content = draft.content.trim(),
                    appVersion = draft.appVersion,
                    platform = draft.platform,
                    category = draft.category?.trim()?.ifEmpty { null },
                    contact = draft.contact?.trim()?.ifEmpty { null },
                    issueType = draft.type.wireValue,
                ),
                token,
            )
        ) {
            is ApiResult.Success -> response.data.toSubmissionReferenceResult()
            is ApiResult.Failure -> response
        }

    /**
     * The query goes to the api as given, and toFeedbackPageResult alone shapes the page.
     */
    override suspend fun list(query: FeedbackListQuery, token: String): ApiResult<FeedbackPage> =
        when (val response = api.list(query, token)) {
            is ApiResult.Success -> response.data.toFeedbackPageResult()
            is ApiResult.Failure -> response
        }

    /**
     * The uuid is passed untrimmed, as in markRead, supplement and withdraw; only delete and
     * deleteAttachment trim identifiers.
     */
    override suspend fun detail(uuid: String, token: String): ApiResult<FeedbackCase> =
        when (val response = api.detail(uuid, token)) {
            is ApiResult.Success -> response.data.toFeedbackCaseResult()
            is ApiResult.Failure -> response
        }

    /**
     * Unlike submit, type is optional here, so a missing type sends a null issueType instead of a
     * wire value.
     */
    override suspend fun update(update: FeedbackUpdate, token: String): ApiResult<Boolean> =
        when (
            val response = api.update(
                FeedbackUpdateRequest(
                    uuid = update.uuid,
                    content = update.content.trim(),
                    appVersion = update.appVersion,
                    platform = update.platform,
                    category = update.category?.trim()?.ifEmpty { null },
                    contact = update.contact?.trim()?.ifEmpty { null },
                    issueType = update.type?.wireValue,
                ),
                token,
            )
        ) {
            is ApiResult.Success -> response.data.toBooleanOperationResult()
            is ApiResult.Failure -> response
        }

    /**
     * Ids are trimmed, blanks dropped and duplicates removed, keeping first-seen order: ["a", " a
     * ", "", "b"] becomes ["a", "b"]. An all-blank list still reaches the api, as an empty list.
     */
    override suspend fun delete(uuids: List<String>, token: String): ApiResult<Boolean> =
        when (
            val response = api.delete(
                uuids.map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct(),
                token,
            )
        ) {
            is ApiResult.Success -> response.data.toBooleanOperationResult()
            is ApiResult.Failure -> response
        }

    /**
     * The payload becomes a FeedbackOperationResult rather than a Boolean, the same mapping that
     * supplement and withdraw use.
     */
    override suspend fun markRead(uuid: String, token: String): ApiResult<FeedbackOperationResult> =
        when (val response = api.markRead(uuid, token)) {
            is ApiResult.Success -> response.data.toFeedbackOperationResult()
            is ApiResult.Failure -> response
        }

    /**
     * The trimmed content stays a string even when it ends up empty; it is not turned into null
     * the way withdraw's reason is.
     */
    override suspend fun supplement(
        uuid: String,
        content: String,
        token: String,
    ): ApiResult<FeedbackOperationResult> =
        when (val response = api.supplement(uuid, content.trim(), token)) {
            is ApiResult.Success -> response.data.toFeedbackOperationResult()
            is ApiResult.Failure -> response
        }

    /**
     * A reason of null, "" or whitespace only is sent as null.
     */
    override suspend fun withdraw(
        uuid: String,
        reason: String?,
        token: String,
    ): ApiResult<FeedbackOperationResult> =
        when (val response = api.withdraw(uuid, reason?.trim()?.ifEmpty { null }, token)) {
            is ApiResult.Success -> response.data.toFeedbackOperationResult()
            is ApiResult.Failure -> response
        }

    /**
     * Both local checks run before api.upload, so a rejected file never triggers onProgress or a
     * request.
     */
    override suspend fun upload(
        uuid: String,
        upload: FeedbackUpload,
        token: String,
        onProgress: suspend (FeedbackTransferProgress) -> Unit,
    ): ApiResult<FeedbackAttachment> {
        // Attachments are limited to 10 MiB.
        if (upload.bytes.size > 10L * 1024 * 1024) {
            // The comparison is strict, so exactly 10,485,760 bytes passes and 10,485,761 fails.
            return ApiResult.Failure(AppStrings.ui_feedback_attachment_limit)
        }
        // Only the text after the last dot counts, lowercased: "scan.Final.PNG" gives "png" and
        // "logs.tar.gz" gives "gz".
        val extension = upload.fileName.substringAfterLast('.', "").lowercase()
        if (extension !in SUPPORTED_FEEDBACK_ATTACHMENT_EXTENSIONS) {
            return ApiResult.Failure(AppStrings.ui_feedback_attachment_type_unsupported)
        }

        // The api receives the original upload object and the caller's onProgress callback, and
        // progress reporting is left entirely to the api.
        return when (val response = api.upload(uuid, upload, token, onProgress)) {
            is ApiResult.Success -> response.data.toFeedbackAttachmentResult()
            is ApiResult.Failure -> response
        }
    }

    /**
     * Both ids are trimmed before the call, so ids with stray spaces still resolve.
     */
    override suspend fun deleteAttachment(
        uuid: String,
        attachmentUuid: String,
        token: String,
    ): ApiResult<Boolean> =
        when (
            val response = api.deleteAttachment(
                uuid.trim(),
                attachmentUuid.trim(),
                token,
            )
        ) {
            is ApiResult.Success -> response.data.toBooleanOperationResult()
            is ApiResult.Failure -> response
        }

    /**
     * No size or type checks and no mapping happen here, because the api already returns
     * ApiResult<FeedbackDownload>.
     */
    override suspend fun download(
        uuid: String,
        attachmentUuid: String,
        token: String,
        onProgress: suspend (FeedbackTransferProgress) -> Unit,
    ): ApiResult<FeedbackDownload> =
        api.download(uuid, attachmentUuid, token, onProgress)
}

/*
 * Declares the feedback operations the screens call; each is a suspend function that returns an
 * ApiResult. Only categories takes no token, and submit accepts a null one. Upload and download
 * report FeedbackTransferProgress through onProgress while bytes move. The actions on a single
 * case return its status and revision afterwards, so the caller can refresh without a second
 * detail call.
 */
package com.teldalor.pro.domain.repository

import com.teldalor.pro.core.common.ApiResult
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

interface FeedbackRepository {
    suspend fun categories(): ApiResult<List<FeedbackCategory>>

    /** Returns the uuid of the new case; a null token submits without signing in. */
    suspend fun submit(draft: FeedbackDraft, token: String?): ApiResult<String>

    /**
     * query.page is 1-based, and the total of the returned page counts every matching case, not
     * only this page's items.
     */
    suspend fun list(query: FeedbackListQuery, token: String): ApiResult<FeedbackPage>

    suspend fun detail(uuid: String, token: String): ApiResult<FeedbackCase>

    suspend fun update(update: FeedbackUpdate, token: String): ApiResult<Boolean>

    /**
     * Takes several uuids, so one call can remove a whole selection.
     */
    suspend fun delete(uuids: List<String>, token: String): ApiResult<Boolean>

    /**
     * The returned version is the case's revision after it was marked read.
     */
    suspend fun markRead(uuid: String, token: String): ApiResult<FeedbackOperationResult>

    suspend fun supplement(uuid: String, content: String, token: String): ApiResult<FeedbackOperationResult>

    suspend fun withdraw(uuid: String, reason: String?, token: String): ApiResult<FeedbackOperationResult>

    /**
     * onProgress is a suspend callback, so it can be invoked as the transfer advances; the result
     * is the attachment as the server now records it.
     */
    suspend fun upload(
        uuid: String,
        upload: FeedbackUpload,
        token: String,
        onProgress: suspend (FeedbackTransferProgress) -> Unit,
    ): ApiResult<FeedbackAttachment>

    suspend fun deleteAttachment(uuid: String, attachmentUuid: String, token: String): ApiResult<Boolean>

    /**
     * The downloaded bytes come back with the raw Content-Type and Content-Disposition values,
     * each null when the response lacks it.
     */
    suspend fun download(
        uuid: String,
        attachmentUuid: String,
        token: String,
        onProgress: suspend (FeedbackTransferProgress) -> Unit,
    ): ApiResult<FeedbackDownload>
}

/*
 * Posts an upload as multipart content to the attachments route for uuid, using token, and reports
 * progress before and after.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.domain.model.FeedbackTransferProgress
import com.teldalor.pro.domain.model.FeedbackUpload

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

internal suspend fun FeedbackApiService.uploadAttachment(
    onProgress: suspend (FeedbackTransferProgress) -> Unit,
    upload: FeedbackUpload,
    uuid: String,
    token: String,
): HttpResponse {
    // Progress starts at zero of the byte count, e.g. 0 of 2048.
    onProgress(FeedbackTransferProgress(0L, upload.bytes.size.toLong()))
    val response = client.post(routes.feedback("/${pathSegment(uuid)}/attachments")) {
        auth(token)
        setBody(upload.toReplayableMultipartContent(onProgress))
    }
    // Marks completion regardless of the response status, which this function does not inspect.
    onProgress(FeedbackTransferProgress(upload.bytes.size.toLong(), upload.bytes.size.toLong()))
    return response
}

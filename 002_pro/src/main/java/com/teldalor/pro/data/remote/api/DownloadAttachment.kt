/*
 * Builds a FeedbackDownload from a feedback response, either directly or, when attachment metadata
 * is found, by fetching the file from the metadata URL with a second client and passing the
 * metadata along to the conversion.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.domain.model.FeedbackDownload
import com.teldalor.pro.domain.model.FeedbackTransferProgress

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse

import strings.AppStrings

internal suspend fun FeedbackApiService.downloadAttachment(
    response: HttpResponse,
    onProgress: suspend (FeedbackTransferProgress) -> Unit,
): FeedbackDownload {
    // Without attachment metadata the response itself is turned into the download
    val metadata = feedbackDownloadMetadataOrNull(response) ?: return response.toFeedbackDownload(onProgress = onProgress)
    val attachmentResponse = attachmentDownloadClient.get(metadata.url)
    // A 404, for example, throws here before any conversion starts.
    if (attachmentResponse.status.value !in 200..299) {
        throw ApiHttpStatusException(attachmentResponse.status.value, AppStrings.ui_file_download_failed)
    }
    return attachmentResponse.toFeedbackDownload(metadata, onProgress)
}

/*
 * Connects feedback attachments to HTTP. A download answer is either JSON that names the file,
 * which feedbackDownloadMetadataOrNull detects, or the file itself. toFeedbackDownload reads the
 * bytes and prefers that metadata over the response headers. An upload becomes a multipart body
 * built whole in memory, written in UploadChunkBytes slices, with progress counted in file bytes
 * only.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.core.network.ProApiJson
import com.teldalor.pro.domain.model.FeedbackDownload
import com.teldalor.pro.domain.model.FeedbackTransferProgress
import com.teldalor.pro.domain.model.FeedbackUpload
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 64 × 1024 = 65,536 bytes per write, and one progress callback follows each write.
 */
private const val UploadChunkBytes = 64 * 1024

/**
 * A JSON answer that names where the attachment lives (`url`, with optional `originalName`,
 * `contentType` and `size`); null when the response is the file itself.
 */
internal suspend fun feedbackDownloadMetadataOrNull(response: HttpResponse): FeedbackDownloadMetadata? {
    // A missing content type, or one that does not match application/json, means the body is the
    // file itself.
    if (response.contentType()?.match(ContentType.Application.Json) != true) return null
    // Text that does not parse, or a result that is not an object, gives null instead of throwing.
    val data = runCatching { ProApiJson.parseToJsonElement(response.bodyAsText()).apiDataOrSelf() }
        .getOrNull() as? JsonObject ?: return null
    // A JSON null, a blank string, an array or an object all read as absent.
    fun text(key: String) = (data[key] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank)
    val url = text("url") ?: return null
    return FeedbackDownloadMetadata(
        originalName = text("originalName"),
        contentType = text("contentType"),
        size = (data["size"] as? JsonPrimitive)?.longOrNull,
        url = url,
    )
}

/** Reads the whole body; the metadata, when given, names the file and its type. */
internal suspend fun HttpResponse.toFeedbackDownload(
    metadata: FeedbackDownloadMetadata? = null,
    onProgress: suspend (FeedbackTransferProgress) -> Unit,
): FeedbackDownload {
    val bytes = body<ByteArray>()
    // Progress is reported once, after the whole body is read. The total is the metadata size,
    // else Content-Length, else null.
    onProgress(FeedbackTransferProgress(bytes.size.toLong(), metadata?.size ?: contentLength()))
    // When originalName is present, it replaces the response's Content-Disposition with
    // attachment; filename=<originalName>.
    return FeedbackDownload(
        bytes = bytes,
        contentType = metadata?.contentType ?: headers[HttpHeaders.ContentType],
        contentDisposition = metadata?.originalName
            ?.let { ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, it).toString() }
            ?: headers[HttpHeaders.ContentDisposition],
    )
}

/**
 * The upload as a multipart body with one "file" part. The body is held in memory, so it can be
 * written again when a request is retried; progress counts the file's bytes as they are written.
 */
internal fun FeedbackUpload.toReplayableMultipartContent(
    onProgress: suspend (FeedbackTransferProgress) -> Unit,
): OutgoingContent.WriteChannelContent {
    val boundary = "teldalor-${System.nanoTime()}"
    val disposition = ContentDisposition("form-data")
        .withParameter(ContentDisposition.Parameters.Name, "file")
        .withParameter(ContentDisposition.Parameters.FileName, fileName)
    // The same boundary opens the part here, closes the body and is named in contentType. If they
    // differed, the multipart body could not be split into its parts.
    val head = ("--$boundary\r\n${HttpHeaders.ContentDisposition}: $disposition\r\n" +
        "${HttpHeaders.ContentType}: application/octet-stream\r\n\r\n").encodeToByteArray()
    val body = head + bytes + "\r\n--$boundary--\r\n".encodeToByteArray()
    val fileSize = bytes.size.toLong()
    return object : OutgoingContent.WriteChannelContent() {
        override val contentType: ContentType =
            ContentType.MultiPart.FormData.withParameter("boundary", boundary)
        // The length is known up front because body is fully built. It must equal the bytes that
        // writeTo sends.
        override val contentLength: Long = body.size.toLong()

        // offset is local, so each call, including a retried one, writes from byte 0 and progress
        // restarts.
        override suspend fun writeTo(channel: ByteWriteChannel) {
            var offset = 0
            while (offset < body.size) {
                val end = minOf(offset + UploadChunkBytes, body.size)
                channel.writeFully(body, offset, end)
                offset = end
                // The framing is subtracted and the count clamped to 0..fileSize. With a 200-byte
                // head and a 100,000-byte file, the first slice reports 65,336 and the last
                // reports 100,000.
                onProgress(FeedbackTransferProgress((offset - head.size).toLong().coerceIn(0L, fileSize), fileSize))
            }
        }
    }
}

/*
 * Wraps the gateway's feedback endpoints as suspend calls that each send one Ktor request to a
 * path built by routes.feedback. Most methods run inside jsonCall and hand back an untyped
 * JsonElement for callers to map. The download method runs inside responseCall, which turns the
 * raw response into a FeedbackDownload. A token goes through auth on every call except categories,
 * and submit treats it as optional. Upload and download report transfer progress to a suspend
 * callback supplied by the caller.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.data.remote.dto.FeedbackDeleteRequest
import com.teldalor.pro.data.remote.dto.FeedbackSubmitRequest
import com.teldalor.pro.data.remote.dto.FeedbackSupplementRequest
import com.teldalor.pro.data.remote.dto.FeedbackUpdateRequest
import com.teldalor.pro.data.remote.dto.FeedbackWithdrawRequest
import com.teldalor.pro.domain.model.FeedbackDownload
import com.teldalor.pro.domain.model.FeedbackListQuery
import com.teldalor.pro.domain.model.FeedbackTransferProgress
import com.teldalor.pro.domain.model.FeedbackUpload
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentDisposition
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentLength
import kotlinx.serialization.json.JsonElement

/**
 * The HTTP client and config are passed straight to BaseApiService, which supplies routes, auth,
 * pathSegment, jsonCall and responseCall.
 */
class FeedbackApiService(
    client: HttpClient,
    config: GatewayConfig = GatewayConfig(),
    internal val attachmentDownloadClient: HttpClient = client,
) : BaseApiService(client, config) {
    /**
     * Sends no token, so it is the only call here with no auth step.
     */
    suspend fun categories(): ApiResult<JsonElement> = jsonCall {
        client.get(routes.feedback("/categories"))
    }

    suspend fun submit(
        request: FeedbackSubmitRequest,
        token: String? = null,
    ): ApiResult<JsonElement> = jsonCall {
        client.post(routes.feedback()) {
            // A null or blank token such as "  " skips auth, so the feedback is submitted without
            // credentials.
            if (!token.isNullOrBlank()) auth(token)
            setBody(request)
        }
    }

    suspend fun list(query: FeedbackListQuery, token: String): ApiResult<JsonElement> = jsonCall {
        client.get(routes.feedback()) {
            auth(token)
            // A null or blank filter is left out of the query string instead of being sent as an
            // empty parameter.
            query.type?.takeIf { it.isNotBlank() }?.let { parameter("type", it) }
            query.platform?.takeIf { it.isNotBlank() }?.let { parameter("platform", it) }
            query.startTimeEpochSeconds?.let { parameter("startTime", it) }
            query.endTimeEpochSeconds?.let { parameter("endTime", it) }
            // A page number below 1 is raised to 1, so a page of 0 or -3 requests page 1.
            parameter("page", query.page.coerceAtLeast(1))
            // The page size is clamped to the range 1 to 100, so 500 becomes 100 and 0 becomes 1.
            parameter("pageSize", query.pageSize.coerceIn(1, 100))
        }
    }

    suspend fun update(
        request: FeedbackUpdateRequest,
        token: String,
    ): ApiResult<JsonElement> = jsonCall {
        client.put(routes.feedback()) {
            auth(token)
            setBody(request)
        }
    }

    suspend fun delete(uuids: List<String>, token: String): ApiResult<JsonElement> = jsonCall {
        // Builds a DELETE through the generic request builder so it can carry a body listing the
        // uuids to remove in one call.
        client.request(routes.feedback()) {
            method = HttpMethod.Delete
            auth(token)
            setBody(FeedbackDeleteRequest(uuids))
        }
    }

    suspend fun detail(uuid: String, token: String): ApiResult<JsonElement> = jsonCall {
        // Each caller-supplied uuid passes through pathSegment before it is placed in the path,
        // here and in every route below.
        client.get(routes.feedback("/${pathSegment(uuid)}")) {
            auth(token)
        }
    }

    suspend fun markRead(uuid: String, token: String): ApiResult<JsonElement> = jsonCall {
        client.post(routes.feedback("/${pathSegment(uuid)}/read")) {
            auth(token)
        }
    }

    suspend fun supplement(uuid: String, content: String, token: String): ApiResult<JsonElement> = jsonCall {
        client.post(routes.feedback("/${pathSegment(uuid)}/supplements")) {
            auth(token)
            setBody(FeedbackSupplementRequest(content))
        }
    }

    suspend fun withdraw(uuid: String, reason: String?, token: String): ApiResult<JsonElement> = jsonCall {
        client.post(routes.feedback("/${pathSegment(uuid)}/withdraw")) {
            auth(token)
            setBody(FeedbackWithdrawRequest(reason))
        }
    }

    suspend fun upload(
        uuid: String,
        upload: FeedbackUpload,
        token: String,
        onProgress: suspend (FeedbackTransferProgress) -> Unit = {},
    ): ApiResult<JsonElement> = jsonCall {
        client.post(routes.feedback("/${pathSegment(uuid)}/attachments")) {
            // The upload listener forwards the cumulative bytes sent and the expected total each
            // time Ktor reports progress.
            onUpload { sent, total -> onProgress(FeedbackTransferProgress(sent, total)) }
            auth(token)
            setBody(
                MultiPartFormDataContent(
                    formData {
                        // The bytes go in a single multipart part named "file", and the server
                        // receives the caller's fileName through Content-Disposition.
                        append(
                            key = "file",
                            value = upload.bytes,
                            headers = Headers.build {
                                append(
                                    HttpHeaders.ContentDisposition,
                                    ContentDisposition.File
                                        .withParameter(
                                            ContentDisposition.Parameters.Name,
                                            "file",
                                        )
                                        .withParameter(
                                            ContentDisposition.Parameters.FileName,
                                            upload.fileName,
                                        )
                                        .toString(),
                                )
                                // The part is always labelled application/octet-stream, whatever
                                // the real file type is.
                                append(
                                    HttpHeaders.ContentType,
                                    "application/octet-stream",
                                )
                            },
                        )
                    },
                ),
            )
        }
    }

    /**
     * Removes a single attachment by pairing the feedback uuid with the attachment uuid in the
     * path, and sends no body.
     */
    suspend fun deleteAttachment(uuid: String, attachmentUuid: String, token: String): ApiResult<JsonElement> =
        jsonCall {
            client.request(
                routes.feedback(
                    "/${pathSegment(uuid)}/attachments/${pathSegment(attachmentUuid)}",
                ),
            ) {
                method = HttpMethod.Delete
                auth(token)
            }
        }

    suspend fun download(
        uuid: String,
        attachmentUuid: String,
        token: String,
        onProgress: suspend (FeedbackTransferProgress) -> Unit = {},
    ): ApiResult<FeedbackDownload> = responseCall(
        {
            client.get(
                routes.feedback(
                    "/${pathSegment(uuid)}/attachments/${pathSegment(attachmentUuid)}",
                ),
            ) {
                auth(token)
            }
        },
    ) { response ->
        // Reads the whole attachment body and reports the transferred size.
        val bytes = response.body<ByteArray>()
        // Progress is reported only once, after the full body is in memory. Without a
        // Content-Length header the total is null, so a 2048-byte body is reported as (2048,
        // null).
        onProgress(FeedbackTransferProgress(bytes.size.toLong(), response.contentLength()))
        // The content type and disposition are copied as raw header strings, and either is null
        // when the server omits it.
        FeedbackDownload(
            bytes = bytes,
            contentType = response.headers[HttpHeaders.ContentType],
            contentDisposition = response.headers[HttpHeaders.ContentDisposition],
        )
    }
}

/*
 * Reads application-update messages with GETs that carry no bearer token and returns the server's
 * JSON through jsonCall.
 */
package com.teldalor.pro.data.remote.api

import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.network.GatewayConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.serialization.json.JsonElement

/** Client for the messages the service publishes: application updates. */
class MessageApiService(
    client: HttpClient,
    config: GatewayConfig = GatewayConfig(),
) : BaseApiService(client, config) {
    suspend fun latestAppUpdate(platform: String, channel: String): ApiResult<JsonElement> = jsonCall {
        client.get(routes.api("/app-updates/latest")) {
            parameter("platform", platform)
            // Both platform and channel are always sent, even when blank.
            parameter("channel", channel)
        }
    }

    /**
     * Lists updates for the same platform and channel, one page at a time. page and pageSize are
     * not checked here.
     */
    suspend fun listAppUpdates(platform: String, channel: String, page: Int, pageSize: Int): ApiResult<JsonElement> =
        jsonCall {
            client.get(routes.api("/app-updates")) {
                parameter("platform", platform)
                parameter("channel", channel)
                parameter("page", page)
                parameter("pageSize", pageSize)
            }
        }
}

package com.teldalor.pro.core.network

import com.teldalor.createSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** Lenient JSON shared by the Pro API clients: unknown keys are ignored. */
val ProApiJson: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * A CIO client that speaks JSON and names the device on every request: the header override of
 * the settings when one is set, this installation's identity otherwise.
 */
fun httpClient(): HttpClient = HttpClient(CIO) {
    install(ContentNegotiation) { json(ProApiJson) }
    defaultRequest {
        contentType(ContentType.Application.Json)
        val override = decodeProApiHeaderOverride(createSettings().getString(ProApiHeaderOverrideSetting, ""))
        val identity = runtimeDeviceIdentity()
        headers["X-Device-Key"] = override?.deviceKey ?: identity.key
        headers["X-Device-Type"] = override?.deviceType ?: identity.type
        headers["X-Device-Name"] = override?.deviceName ?: identity.name
    }
}

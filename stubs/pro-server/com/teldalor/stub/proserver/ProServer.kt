// Stands in for the Pro API server (which no registry serves): its routes on a loopback port.
package com.teldalor.stub.proserver

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A started server; [baseUrl] is what the app takes as `pro.api.baseUrl`. */
class RunningProServer internal constructor(val port: Int, private val server: EmbeddedServer<*, *>) : AutoCloseable {
    val baseUrl: String = "http://127.0.0.1:$port"

    fun stop() = server.stop(gracePeriodMillis = 0, timeoutMillis = 2_000)

    override fun close() = stop()
}

/**
 * Starts the server on 127.0.0.1:[port] (0 = a free port) and returns once it listens.
 * Reset codes go to [resetCodeSink], which writes them to stdout in place of a mail.
 */
fun startProServer(
    port: Int = 0,
    accessTokenTtlSeconds: Long = 3_600,
    refreshTokenTtlSeconds: Long = 30L * 24 * 3_600,
    coolingOffSeconds: Long = 7L * 24 * 3_600,
    profileReviewSeconds: Long = 600,
    resetCodeSink: (email: String, code: String) -> Unit = { email, code -> println("[pro-server] password reset code for $email: $code") },
): RunningProServer {
    val store = ProStore(accessTokenTtlSeconds, refreshTokenTtlSeconds, coolingOffSeconds, profileReviewSeconds, resetCodeSink)
    val server = embeddedServer(CIO, port = port, host = "127.0.0.1") { proApi(store) }.start(wait = false)
    return RunningProServer(runBlocking { server.engine.resolvedConnectors().first().port }, server).also { store.baseUrl = it.baseUrl }
}

/**
 * Port from the first argument, else env PRO_SERVER_PORT, else 8787 (the app's default base URL);
 * the seconds until a profile edit under review is accepted from the second, else 600.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("PRO_SERVER_PORT")?.toIntOrNull() ?: 8787
    val server = startProServer(port, profileReviewSeconds = args.getOrNull(1)?.toLongOrNull() ?: 600)
    println("[pro-server] Pro API stand-in listening on ${server.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

private fun Application.proApi(store: ProStore) = routing {
    post("/api/auth/login") { answer { store.login(body(), device()) } }
    post("/api/auth/register") { answer { store.register(body()) } }
    post("/api/auth/password/forgot") { answer { store.forgotPassword(body()) } }
    post("/api/auth/password/reset") { answer { store.resetPassword(body()) } }
    post("/api/auth/refresh") { answer { store.refresh(body()) } }
    val settings = SettingStore()
    get("/api/settings") {
        val p = call.request.queryParameters
        answer { settings.list(account(store), p["type"] ?: "device", p["targetId"].orEmpty(), p["timestamp"]?.toLongOrNull() ?: 0) }
    }
    post("/api/settings/batch") { answer { settings.save(account(store), body(), device()) } }
    get("/api/settings/targets") { answer { settings.targets(account(store), query("page") ?: 1, query("pageSize") ?: 20) } }
    delete("/api/settings/targets/{id}") { answer { settings.deleteTarget(account(store), call.parameters["id"].orEmpty()) } }
    get("/api/user/profile") { answer { store.profile(session(store)) } }
    put("/api/user/profile") { answer { store.updateProfile(session(store), receiveProfileForm()) } }
    post("/api/user/profile/review/withdraw") { answer { store.withdrawProfileReview(session(store)) } }
    get("/api/avatars/{id}") {
        store.avatar(call.parameters["id"].orEmpty())?.let { (bytes, type) -> call.respondBytes(bytes, ContentType.parse(type)) }
            ?: call.respond(HttpStatusCode.NotFound)
    }
    put("/api/user/password") { answer { store.changePassword(session(store), body()) } }
    get("/api/user/devices") {
        answer { store.devices(session(store), query("page") ?: 1, query("pageSize") ?: 20) }
    }
    delete("/api/user/devices/{id}") {
        answer { store.removeDevice(session(store), call.parameters["id"]?.toLongOrNull() ?: throw badRequest("id is not valid")) }
    }
    post("/api/user/consent/withdraw") { answer { store.withdrawConsent(session(store), body()) } }
    get("/api/user/deletion") { answer { store.deletion(session(store)) } }
    get("/api/user/deletion/eligibility") { answer { store.deletionEligibility(session(store)) } }
    post("/api/user/deletion") { answer { store.applyDeletion(session(store), body()) } }
    post("/api/user/deletion/{requestId}/withdraw") {
        answer { store.withdrawDeletion(session(store), call.parameters["requestId"].orEmpty(), body()) }
    }
    catalogApi(ProCatalog.read())
    feedbackRoutes(store)
}

/** Answers in the envelope `{code, message, data}`: code 0 on success, the HTTP status on a refusal. */
internal suspend fun RoutingContext.answer(handle: suspend RoutingContext.() -> Reply) {
    val (status, envelope) = try {
        val reply = handle()
        HttpStatusCode.OK to envelope(0, reply.message, reply.data)
    } catch (e: ApiError) {
        e.status to envelope(e.status.value, e.message)
    } catch (e: SerializationException) {
        HttpStatusCode.BadRequest to envelope(400, "The request body is not valid JSON")
    }
    call.respondText(envelope.toString(), ContentType.Application.Json, status)
}

private fun envelope(code: Int, message: String, data: JsonElement = JsonNull) =
    buildJsonObject { put("code", code); put("message", message); put("data", data) }

internal suspend fun RoutingContext.body(): JsonObject =
    Json.parseToJsonElement(call.receiveText().ifBlank { "{}" }) as? JsonObject ?: throw badRequest("The request body must be a JSON object")

private fun RoutingContext.session(store: ProStore): Long = store.sessionId(call.request.headers[HttpHeaders.Authorization])

internal fun RoutingContext.account(store: ProStore): String = store.accountUuid(session(store))

private fun RoutingContext.device() = call.request.headers.let { Device(it["X-Device-Key"], it["X-Device-Type"], it["X-Device-Name"]) }

private fun RoutingContext.query(name: String): Int? = call.request.queryParameters[name]?.toIntOrNull()

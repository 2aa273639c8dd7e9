// Stands in for the Pro API server (which no registry serves): feedback tickets and their attachments, in memory.
package com.teldalor.stub.proserver

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFilePath
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.readRemaining
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.io.readByteArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** The routes of FeedbackApiService over one [FeedbackStore]; submit takes a request without Authorization as signed out. */
internal fun Route.feedbackRoutes(store: ProStore) {
    val feedback = FeedbackStore()
    fun RoutingContext.path(name: String) = call.parameters[name].orEmpty()

    get("/api/feedback/categories") { answer { feedback.categories() } }
    post("/api/feedback") { answer { feedback.submit(call.request.headers[HttpHeaders.Authorization]?.let { account(store) }, body()) } }
    get("/api/feedback") {
        answer {
            val query = call.request.queryParameters
            feedback.list(
                account(store), query["type"], query["platform"], query["startTime"]?.toLongOrNull(), query["endTime"]?.toLongOrNull(),
                query["page"]?.toIntOrNull() ?: 1, query["pageSize"]?.toIntOrNull() ?: 20,
            )
        }
    }
    put("/api/feedback") { answer { feedback.update(account(store), body()) } }
    delete("/api/feedback") { answer { feedback.delete(account(store), body()) } }
    get("/api/feedback/{uuid}") { answer { feedback.detail(account(store), path("uuid")) } }
    post("/api/feedback/{uuid}/read") { answer { feedback.markRead(account(store), path("uuid")) } }
    post("/api/feedback/{uuid}/supplements") { answer { feedback.supplement(account(store), path("uuid"), body()) } }
    post("/api/feedback/{uuid}/withdraw") { answer { feedback.withdraw(account(store), path("uuid"), body()) } }
    post("/api/feedback/{uuid}/attachments") {
        answer {
            val account = account(store)
            var file: Pair<String, ByteArray>? = null
            call.receiveMultipart().forEachPart { part ->
                if (part is PartData.FileItem && part.name == "file" && file == null) {
                    file = part.originalFileName.orEmpty() to part.provider().readRemaining().readByteArray()
                }
                part.dispose()
            }
            val (name, bytes) = file ?: throw badRequest("The request has no file part")
            feedback.upload(account, path("uuid"), name, bytes)
        }
    }
    get("/api/feedback/{uuid}/attachments/{attachment}") {
        val file = try {
            feedback.attachment(account(store), path("uuid"), path("attachment"))
        } catch (e: ApiError) {
            return@get answer { throw e }
        }
        call.response.header(
            HttpHeaders.ContentDisposition,
            ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.fileName).toString(),
        )
        call.respondBytes(file.bytes, ContentType.parse(file.contentType))
    }
    delete("/api/feedback/{uuid}/attachments/{attachment}") {
        answer { feedback.deleteAttachment(account(store), path("uuid"), path("attachment")) }
    }
}

/**
 * The tickets of every account; a signed-out ticket has no account and is only kept. Each change
 * bumps a ticket's version. Status: "open" until withdrawn, then "withdrawn", which takes no more
 * edits, supplements or uploads. With no support staff, each new ticket gets an acknowledging reply
 * that leaves it unread until it is read.
 */
internal class FeedbackStore {
    class Attachment(val uuid: String, val fileName: String, val contentType: String, val bytes: ByteArray) {
        val createdAt = System.currentTimeMillis()
    }

    private class Ticket(val uuid: String, val account: String?) {
        val createdAt = System.currentTimeMillis()
        var updatedAt = createdAt
        var version = 1
        var content = ""
        var issueType = ""
        var category: String? = null
        var platform: String? = null
        var appVersion: String? = null
        var contact: String? = null
        var status = "open"
        var reply: String? = ACKNOWLEDGEMENT
        var unread = true
        var withdrawalReason: String? = null
        val supplements = mutableListOf<Pair<String, Long>>()
        val attachments = mutableListOf<Attachment>()
    }

    private val tickets = mutableListOf<Ticket>()

    fun categories() = Reply("Categories loaded", buildJsonArray {
        CATEGORIES.forEach { (key, label) -> add(buildJsonObject { put("key", key); put("label", label) }) }
    })

    @Synchronized
    fun submit(account: String?, body: JsonObject): Reply {
        val ticket = Ticket(UUID.randomUUID().toString(), account)
        ticket.issueType = body.text("issueType")?.takeIf { it in ISSUE_TYPES } ?: throw badRequest("The feedback type is not known")
        edit(ticket, body)
        tickets += ticket
        return Reply("Thank you for your feedback", buildJsonObject { put("uuid", ticket.uuid) })
    }

    /** Newest first; times are epoch seconds; the page is cut after filtering. */
    @Synchronized
    fun list(account: String, type: String?, platform: String?, start: Long?, end: Long?, page: Int, pageSize: Int): Reply {
        val found = tickets.asReversed().filter {
            it.account == account && (type == null || it.issueType == type) && (platform == null || it.platform == platform) &&
                (start == null || it.createdAt >= start * 1000) && (end == null || it.createdAt <= end * 1000)
        }
        val size = pageSize.coerceIn(1, 100)
        val list = buildJsonArray { found.drop((page.coerceAtLeast(1) - 1) * size).take(size).forEach { add(summary(it)) } }
        return Reply("Tickets loaded", buildJsonObject { put("list", list); put("total", found.size) })
    }

    @Synchronized
    fun detail(account: String, uuid: String): Reply {
        val ticket = find(account, uuid)
        return Reply("Ticket loaded", JsonObject(summary(ticket) + buildJsonObject {
            put("appVersion", ticket.appVersion)
            put("contact", ticket.contact)
            put("reply", ticket.reply)
            put("withdrawalReason", ticket.withdrawalReason)
            put("supplements", buildJsonArray {
                ticket.supplements.forEach { (content, at) -> add(buildJsonObject { put("content", content); put("createdAt", time(at)) }) }
            })
            put("attachments", buildJsonArray { ticket.attachments.forEach { add(attachmentData(it)) } })
        }))
    }

    /** Fields left out or null stay as they are. */
    @Synchronized
    fun update(account: String, body: JsonObject): Reply {
        val ticket = open(find(account, body.required("uuid")))
        body.text("issueType")?.let { ticket.issueType = it.takeIf { it in ISSUE_TYPES } ?: throw badRequest("The feedback type is not known") }
        edit(ticket, body)
        return operation(ticket, "Ticket updated")
    }

    @Synchronized
    fun delete(account: String, body: JsonObject): Reply {
        val uuids = (body["uuids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        val found = uuids.map { find(account, it) }
        tickets.removeAll(found.toSet())
        return Reply("Tickets deleted", buildJsonObject { put("success", true); put("status", "deleted"); put("version", 0) })
    }

    @Synchronized
    fun markRead(account: String, uuid: String): Reply = find(account, uuid).let {
        it.unread = false
        operation(it, "Ticket read")
    }

    @Synchronized
    fun supplement(account: String, uuid: String, body: JsonObject): Reply {
        val ticket = open(find(account, uuid))
        ticket.supplements += body.required("content").trim() to System.currentTimeMillis()
        return operation(ticket, "Supplement added")
    }

    @Synchronized
    fun withdraw(account: String, uuid: String, body: JsonObject): Reply {
        val ticket = open(find(account, uuid))
        ticket.status = "withdrawn"
        ticket.withdrawalReason = body.text("reason")?.trim()
        return operation(ticket, "Ticket withdrawn")
    }

    @Synchronized
    fun upload(account: String, uuid: String, fileName: String, bytes: ByteArray): Reply {
        val ticket = open(find(account, uuid))
        if (fileName.isBlank()) throw badRequest("The file has no name")
        val attachment = Attachment(UUID.randomUUID().toString(), fileName, ContentType.defaultForFilePath(fileName).toString(), bytes)
        ticket.attachments += attachment
        operation(ticket, "")
        return Reply("Attachment uploaded", attachmentData(attachment))
    }

    @Synchronized
    fun attachment(account: String, uuid: String, attachmentUuid: String): Attachment =
        find(account, uuid).attachments.firstOrNull { it.uuid == attachmentUuid } ?: throw notFound("The attachment was not found")

    @Synchronized
    fun deleteAttachment(account: String, uuid: String, attachmentUuid: String): Reply {
        val ticket = find(account, uuid)
        if (!ticket.attachments.removeAll { it.uuid == attachmentUuid }) throw notFound("The attachment was not found")
        return operation(ticket, "Attachment deleted")
    }

    /** Sets what the body names of content, category, platform, appVersion and contact; content may not be blank. */
    private fun edit(ticket: Ticket, body: JsonObject) {
        ticket.content = body.text("content")?.trim()?.ifEmpty { null } ?: throw badRequest("Please describe your feedback")
        body.text("category")?.let { key ->
            ticket.category = key.takeIf { CATEGORIES.any { it.first == key } } ?: throw badRequest("The category is not known")
        }
        body.text("platform")?.let { ticket.platform = it }
        body.text("appVersion")?.let { ticket.appVersion = it }
        body.text("contact")?.let { ticket.contact = it }
    }

    /** Another account's ticket, a signed-out one or an unknown uuid is not found. */
    private fun find(account: String, uuid: String): Ticket =
        tickets.firstOrNull { it.uuid == uuid && it.account == account } ?: throw notFound("The ticket was not found")

    private fun open(ticket: Ticket): Ticket =
        ticket.takeUnless { it.status == "withdrawn" } ?: throw ApiError(HttpStatusCode.Conflict, "The ticket has been withdrawn")

    private fun operation(ticket: Ticket, message: String): Reply {
        ticket.version++
        ticket.updatedAt = System.currentTimeMillis()
        return Reply(message, buildJsonObject { put("success", true); put("status", ticket.status); put("version", ticket.version) })
    }

    private fun summary(ticket: Ticket) = buildJsonObject {
        put("uuid", ticket.uuid)
        put("content", ticket.content)
        put("issueType", ticket.issueType)
        put("category", ticket.category)
        put("status", ticket.status)
        put("platform", ticket.platform)
        put("createdAt", time(ticket.createdAt))
        put("updatedAt", time(ticket.updatedAt))
        put("unread", ticket.unread)
        put("version", ticket.version)
    }

    private fun attachmentData(attachment: Attachment) = buildJsonObject {
        put("uuid", attachment.uuid)
        put("fileName", attachment.fileName)
        put("size", attachment.bytes.size)
        put("contentType", attachment.contentType)
        put("createdAt", time(attachment.createdAt))
    }

    private fun time(epochMs: Long): String = TIME_FORMAT.format(Instant.ofEpochMilli(epochMs))

    private fun notFound(message: String) = ApiError(HttpStatusCode.NotFound, message)

    private companion object {
        val ISSUE_TYPES = setOf("bug", "suggestion", "other")
        val CATEGORIES = listOf(
            "account" to "Account and sign-in", "sync" to "Sync", "marketplace" to "Plugin marketplace",
            "interface" to "Interface", "performance" to "Performance",
        )
        const val ACKNOWLEDGEMENT = "Thank you, we have received your ticket and will look into it."
        val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
    }
}

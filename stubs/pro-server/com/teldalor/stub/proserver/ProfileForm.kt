// Stands in for the Pro API server (which no registry serves): the multipart form of a profile edit.
package com.teldalor.stub.proserver

import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

/** Largest avatar picture the server keeps. */
private const val MAX_AVATAR_BYTES = 2L * 1024 * 1024

/** The parts of a profile edit; [avatar] is the picture's bytes and content type. */
internal class ProfileForm(val name: String?, val signature: String?, val avatar: Pair<ByteArray, String>?)

/** Reads the parts `name`, `signature` and the file part `avatar`; a picture over the limit is refused. */
internal suspend fun RoutingContext.receiveProfileForm(): ProfileForm {
    val texts = mutableMapOf<String, String>()
    var avatar: Pair<ByteArray, String>? = null
    call.receiveMultipart().forEachPart { part ->
        when (part) {
            is PartData.FormItem -> part.name?.let { texts[it] = part.value }
            is PartData.FileItem -> if (part.name == "avatar") {
                val bytes = part.provider().readRemaining(MAX_AVATAR_BYTES + 1).readByteArray()
                if (bytes.size > MAX_AVATAR_BYTES) throw badRequest("The avatar can be at most 2 MiB")
                avatar = bytes to part.contentType?.toString().orEmpty()
            }
            else -> Unit
        }
        part.dispose()
    }
    return ProfileForm(texts["name"], texts["signature"], avatar)
}

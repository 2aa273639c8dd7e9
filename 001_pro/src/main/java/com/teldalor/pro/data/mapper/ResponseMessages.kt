package com.teldalor.pro.data.mapper

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The server's own non-blank "message" of a reply, or null when it sends none. */
fun displaySuccessMessageOrNull(payload: JsonElement): String? = (payload as? JsonObject)?.text("message")

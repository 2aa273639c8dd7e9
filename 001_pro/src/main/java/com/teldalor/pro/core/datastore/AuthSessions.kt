package com.teldalor.pro.core.datastore

import com.teldalor.pro.core.common.apiDataOrSelf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** A session limited to account management may not be used for online features. */
val AuthSession.accountManagementOnly: Boolean
    get() = managementOnly

/**
 * Reads the session from a login or refresh response (its `data`, or the payload itself):
 * `accessToken`, `refreshToken`, `expiresIn` (seconds from now), `managementOnly`,
 * `consentWithdrawn` and the `user` object with `uuid` and `email`. Null without an access token.
 */
fun parseAuthSession(
    payload: JsonElement,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
): AuthSession? {
    val data = payload.apiDataOrSelf() as? JsonObject ?: return null
    val accessToken = data.text("accessToken") ?: return null
    val user = data["user"] as? JsonObject
    val expiresIn = (data["expiresIn"] as? JsonPrimitive)?.longOrNull
    return AuthSession(
        accessToken = accessToken,
        refreshToken = data.text("refreshToken"),
        expiresIn = expiresIn,
        userUuid = user?.text("uuid"),
        userEmail = user?.text("email"),
        loginData = data,
        expiresAtEpochSeconds = expiresIn?.let { nowEpochSeconds + it },
        managementOnly = data.flag("managementOnly"),
        consentWithdrawn = data.flag("consentWithdrawn") || user?.flag("consentWithdrawn") == true,
    )
}

/** Writes the edited profile into the session's email and into the `user` object of its login data. */
fun AuthSession.withUserProfileSnapshot(
    username: String,
    userEmail: String,
    userAvatar: String?,
): AuthSession {
    val data = loginData ?: JsonObject(emptyMap())
    val user = (data["user"] as? JsonObject).orEmpty() + mapOf(
        "name" to JsonPrimitive(username),
        "email" to JsonPrimitive(userEmail),
        "avatar" to (userAvatar?.let(::JsonPrimitive) ?: JsonNull),
    )
    return copy(userEmail = userEmail, loginData = JsonObject(data + ("user" to JsonObject(user))))
}

private fun JsonObject.text(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.takeIf(String::isNotBlank)

private fun JsonObject.flag(key: String): Boolean = (get(key) as? JsonPrimitive)?.booleanOrNull == true

/*
 * Holds one login session: the required access token plus optional refresh token, expiry, user
 * identity, login data and two account flags.
 */
package com.teldalor.pro.core.datastore

import kotlinx.serialization.json.JsonObject

data class AuthSession(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
    val userUuid: String? = null,
    val userEmail: String? = null,
    val loginData: JsonObject? = null,
    val expiresAtEpochSeconds: Long? = null,
    val managementOnly: Boolean = false,
    val consentWithdrawn: Boolean = false,
)

/*
 * Checks that parseAuthSession reads both a wrapped and a bare answer. Checks too that a
 * management-only session is stored by SessionManager but never handed out as an online session or
 * token.
 */
package com.teldalor.pro.core.datastore

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class AuthSessionsTest {
    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test
    fun parseAuthSessionReadsTheEnvelopeAndNeedsAnAccessToken() {
        val session = assertNotNull(parseAuthSession(json(
            """{"code":0,"data":{"accessToken":"a","refreshToken":"r","expiresIn":60,"user":{"uuid":"u1","email":"e@x"}}}"""
        ), nowEpochSeconds = 1_000))
        // expiresAtEpochSeconds is now plus expiresIn: 1000 + 60 = 1060.
        assertEquals(1_060, session.expiresAtEpochSeconds)
        assertEquals("u1", session.userUuid)
        assertFalse(session.accountManagementOnly)
        // An access token of only whitespace rejects the whole answer, here with the default
        // current time.
        assertNull(parseAuthSession(json("""{"data":{"accessToken":" ","refreshToken":"r"}}""")))
    }

    @Test
    fun managementOnlySessionIsNoOnlineSession() {
        val session = assertNotNull(parseAuthSession(json("""{"accessToken":"a","managementOnly":true}""")))
        assertTrue(session.accountManagementOnly)
        // The shared SessionManager is reset onto a new in-memory store before this test uses it.
        SessionManager.initialize(InMemoryAuthSessionStore())
        SessionManager.update(session)
        assertNull(SessionManager.currentOnlineSession())
        assertNull(SessionManager.currentToken())
        SessionManager.update(session.copy(managementOnly = false))
        // A non-matching expected token leaves the session unrestricted; only the matching token
        // below restricts it.
        SessionManager.restrictOnlineAccess(expectedAccessToken = "other")
        assertEquals("a", SessionManager.currentToken())
        SessionManager.restrictOnlineAccess(expectedAccessToken = "a")
        assertNull(SessionManager.currentOnlineSession())
    }
}

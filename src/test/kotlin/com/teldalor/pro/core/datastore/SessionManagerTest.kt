/*
 * Tests SessionManager's snapshot guard. Every update, clear or restriction makes earlier
 * snapshots stale, and withCurrent, updateIfCurrent and clearIfCurrent act only on a current
 * snapshot. Before each test the shared manager is reinitialised on a new in-memory store and
 * signed in with tokens a1/r1 and an email. This lets the tests compare remembered and current
 * values.
 */
package com.teldalor.pro.core.datastore

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SessionManagerTest {
    private val store = InMemoryAuthSessionStore()

    /**
     * SessionManager is called as a single shared object, so every test resets it here rather than
     * inheriting the previous test's session.
     */
    @BeforeTest
    fun signIn() {
        SessionManager.initialize(store)
        SessionManager.update(AuthSession(accessToken = "a1", refreshToken = "r1", userEmail = "u@x"))
    }

    private fun snapshot() = assertNotNull(SessionManager.snapshot())

    @Test
    fun everySessionChangeMakesEarlierSnapshotsStale() {
        val before = snapshot()
        assertTrue(SessionManager.isCurrent(before))
        // Even an update with the same tokens starts a new generation, so the older snapshot
        // becomes stale.
        SessionManager.update(AuthSession(accessToken = "a1", refreshToken = "r1"))
        assertFalse(SessionManager.isCurrent(before))
        val afterUpdate = snapshot()
        SessionManager.clear()
        assertFalse(SessionManager.isCurrent(afterUpdate))
    }

    @Test
    fun withCurrentRunsTheActionOnlyForACurrentSnapshot() {
        val stale = snapshot()
        SessionManager.update(AuthSession(accessToken = "a2"))
        var runs = 0
        // A stale snapshot returns null without running the action. A current one returns the
        // action's result: runs++ yields 0, and runs is then 1.
        assertNull(SessionManager.withCurrent(stale) { runs++ })
        assertEquals(0, SessionManager.withCurrent(snapshot()) { runs++ })
        assertEquals(1, runs)
    }

    @Test
    fun updateIfCurrentNeedsMatchingTokensAndKeepsTheGeneration() {
        val first = snapshot()
        // The update is persisted to the store and returns a snapshot that stays current, as
        // checked below.
        val updated = assertNotNull(SessionManager.updateIfCurrent(first) { it.copy(accessToken = "a2") })
        assertEquals("a2", SessionManager.currentToken())
        assertEquals("a2", store.load()?.accessToken)
        // Same generation, but the tokens of the first snapshot no longer match.
        assertNull(SessionManager.updateIfCurrent(first) { it.copy(accessToken = "a3") })
        assertTrue(SessionManager.isCurrent(updated))
        assertEquals("a2", SessionManager.currentToken())
    }

    @Test
    fun clearIfCurrentClearsOnlyAMatchingSession() {
        val stale = snapshot()
        SessionManager.update(AuthSession(accessToken = "a2"))
        var cleared = 0
        SessionManager.clearIfCurrent(stale) { cleared++ }
        assertNotNull(SessionManager.currentSession())
        SessionManager.clearIfCurrent(snapshot()) { cleared++ }
        assertNull(SessionManager.currentSession())
        assertEquals(1, cleared)
        // The email remembered at sign-in survives both the email-less update and the clear.
        assertEquals("u@x", SessionManager.rememberedEmail())
    }

    @Test
    fun restrictOnlineAccessLimitsOnlyTheExpectedSession() {
        val before = snapshot()
        // A non-matching token returns null and leaves the online token in place.
        assertNull(SessionManager.restrictOnlineAccess("other"))
        assertEquals("a1", SessionManager.currentToken())
        assertNotNull(SessionManager.restrictOnlineAccess("a1"))
        assertTrue(assertNotNull(SessionManager.currentSession()).accountManagementOnly)
        assertNull(SessionManager.currentOnlineSession())
        assertNull(SessionManager.currentToken())
        // The restriction counts as a session change, so the snapshot taken before it is stale.
        assertFalse(SessionManager.isCurrent(before))
    }
}

/*
 * Checks how a sync scope is built from the settings and the current session, when a prepared
 * scope stops being current, and how a metadata checkpoint puts sync keys back. Before each test,
 * signIn puts a fresh online session for user u1 into the global SessionManager. Scopes come from
 * prepareSettingsSyncScope, called both as an extension and as a plain function on the same
 * MapSettings. They are then tested against those settings with isCurrent and withCurrent. The raw
 * sync keys are read directly to see what preparing, clearing and rolling back leave behind.
 */
package com.teldalor.pro.core.datastore

import com.russhwolf.settings.MapSettings
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SettingsSyncScopeTest {
    /**
     * Backing store that the scope functions read and write; keys such as
     * settings.sync.pendingSettingKeys and settings.sync.scopeRevision are checked on it directly.
     */
    private val settings = MapSettings()

    @BeforeTest
    fun signIn() {
        // SessionManager is global, so it gets an empty in-memory store before each test and then
        // a session with both an access token and a user uuid.
        SessionManager.initialize(InMemoryAuthSessionStore())
        SessionManager.update(AuthSession(accessToken = "a1", userUuid = "u1"))
    }

    @Test
    fun scopeNeedsAnOnlineSessionWithAUserAndATarget() {
        // A target made only of whitespace gives no scope. The next two cases show that a session
        // without a user gives none either, and neither does a management-only session, even when
        // it has a user.
        assertNull(settings.prepareSettingsSyncScope(" "))
        SessionManager.update(AuthSession(accessToken = "a1"))
        assertNull(settings.prepareSettingsSyncScope("d1"))
        SessionManager.update(AuthSession(accessToken = "a1", userUuid = "u1", managementOnly = true))
        assertNull(settings.prepareSettingsSyncScope("d1"))
    }

    @Test
    fun scopeKeyIsAJsonPairOfUserAndTrimmedTarget() {
        // The target is trimmed before it is stored and before it goes into the key, so " d:2 "
        // becomes d:2 and the key is the JSON array of the user and then the target.
        val scope = assertNotNull(prepareSettingsSyncScope(settings, " d:2 "))
        assertEquals("d:2", scope.targetId)
        assertEquals("""["u1","d:2"]""", scope.key)
        assertTrue(scope.isCurrent(settings))
    }

    @Test
    fun anotherScopeDropsThePendingStateOfThePreviousOne() {
        settings.prepareSettingsSyncScope("d1")
        settings.putString("settings.sync.pendingSettingKeys", """["k"]""")
        // Preparing the same key again keeps the pending keys written under it. Switching to d2
        // removes them, so changes pending for d1 do not carry over to d2.
        settings.prepareSettingsSyncScope("d1")
        assertEquals("""["k"]""", settings.getStringOrNull("settings.sync.pendingSettingKeys"))
        settings.prepareSettingsSyncScope("d2")
        assertNull(settings.getStringOrNull("settings.sync.pendingSettingKeys"))
    }

    @Test
    fun clearingOrChangingTheSessionMakesTheScopeStale() {
        val scope = assertNotNull(settings.prepareSettingsSyncScope("d1"))
        settings.clearSettingsSyncState()
        // Clearing the sync state raises the stored revision from the scope's revision r to r + 1.
        assertEquals(scope.revision + 1, settings.getLong("settings.sync.scopeRevision", 0L))
        // The same key stored again does not revive the old scope: the revision has moved on.
        val again = assertNotNull(settings.prepareSettingsSyncScope("d1"))
        assertFalse(scope.isCurrent(settings))
        // withCurrent runs the block and returns its result while the scope is current; once the
        // scope is stale it returns null instead.
        assertEquals(1, again.withCurrent(settings) { 1 })
        // A new access token for the same user is enough to make the scope stale.
        SessionManager.update(AuthSession(accessToken = "a2", userUuid = "u1"))
        assertFalse(again.isCurrent(settings))
        assertNull(again.withCurrent(settings) { 1 })
    }

    @Test
    fun checkpointPutsBackCapturedValuesAndRemovesAddedOnes() {
        settings.putLong("settings.sync.lastTimestamp", 5L)
        // The checkpoint records the sync keys as they are now and returns a function that
        // restores them. Here lastTimestamp goes back from 9 to 5. entryTimestamps and the
        // restore-in-progress flag were absent at checkpoint time, so they are removed.
        val rollback = checkpointSyncMetadata(settings)
        settings.putLong("settings.sync.lastTimestamp", 9L)
        settings.putString("settings.sync.entryTimestamps", "{}")
        settings.putBoolean(SettingsRestoreInProgressKey, true)
        rollback()
        assertEquals(5L, settings.getLongOrNull("settings.sync.lastTimestamp"))
        assertNull(settings.getStringOrNull("settings.sync.entryTimestamps"))
        assertFalse(settings.hasKey(SettingsRestoreInProgressKey))
    }
}

/*
 * Exercises the pending-sync queue helpers over an in-memory MapSettings. Each mark raises a
 * per-key revision and queues the key. Completing a change removes the key only when the uploaded
 * revision is the latest one. The queue is stored as a sorted JSON array and read leniently.
 */
package com.teldalor.pro.core.datastore

import com.russhwolf.settings.MapSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PendingSettingsSyncTest {
    /**
     * The class is instantiated for each test, so every test starts with empty settings.
     */
    private val settings = MapSettings()

    @Test
    fun revisionsCountMarksPerKey() {
        // A key never marked has revision 0; the function form and the extension form are both
        // used here.
        assertEquals(0L, pendingSyncRevision(settings, "a"))
        settings.markPendingSyncChange("q", "a")
        settings.markPendingSyncChange("q", "a")
        settings.markPendingSyncChange("q", "b")
        assertEquals(2L, settings.pendingSyncRevision("a"))
        assertEquals(1L, settings.pendingSyncRevision("b"))
        assertEquals(setOf("a", "b"), settings.readPendingSyncKeys("q"))
    }

    @Test
    fun completingAnOlderRevisionKeepsTheKeyQueued() {
        settings.markPendingSyncChange("q", "a")
        settings.markPendingSyncChange("q", "a")
        // Revision 1 is older than the latest, 2, so "a" stays queued until revision 2 is
        // completed.
        settings.completePendingSyncChange("q", "a", uploadedRevision = 1L)
        assertEquals(setOf("a"), settings.readPendingSyncKeys("q"))
        settings.completePendingSyncChange("q", "a", uploadedRevision = 2L)
        assertEquals(emptySet(), settings.readPendingSyncKeys("q"))
        // An emptied queue is removed rather than stored as "[]".
        assertFalse(settings.hasKey("q"))
    }

    @Test
    fun queuesAreStoredSortedAndReadLeniently() {
        settings.addPendingSyncKey("q", "b")
        settings.addPendingSyncKey("q", "a")
        assertEquals("""["a","b"]""", settings.getString("q", ""))
        // Entries are trimmed and blank ones dropped, so " a " is read as "a".
        settings.putString("q", """[" a ","", "  "]""")
        assertEquals(setOf("a"), settings.readPendingSyncKeys("q"))
        settings.putString("q", "not json")
        assertEquals(emptySet(), settings.readPendingSyncKeys("q"))
        // An unreadable revisions map reads as revision 0 instead of failing.
        settings.putString(PendingSyncRevisionsKey, "not json")
        assertEquals(0L, settings.pendingSyncRevision("a"))
    }
}

/*
 * Checks parseAccountDeletionState on JSON with and without a data envelope. A result needs a
 * known phase and a label, and statusLabel wins over phaseLabel as requestStatus. Only non-blank
 * blocker messages are kept. Withdrawal is allowed only in cooling_off with a requestId in exactly
 * the form of id.
 */
package com.teldalor.pro.presentation.screen.profile

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

class AccountDeletionStateParserTest {
    private fun parse(json: String) = parseAccountDeletionState(Json.parseToJsonElement(json))

    /**
     * The uppercase copy of this value is rejected below, so only this exact form counts as a
     * valid request id.
     */
    private val id = "123e4567-e89b-12d3-a456-426614174000"

    @Test
    fun readsEnvelopeDataAndLetsStatusLabelWin() {
        val state = parse(
            """{"data":{"phase":"cooling_off","statusLabel":"Cooling off","phaseLabel":"ignored","requestId":"$id",
            "status":"accepted","coolingOffEndsAt":"2030-01-01","blockers":[{"message":"Open case"},{"code":1},{"message":" "}]}}""",
        )!!
        assertEquals("cooling_off", state.phase)
        assertEquals("Cooling off", state.requestStatus)
        assertEquals(id, state.requestId)
        assertTrue(state.canWithdraw)
        assertEquals("2030-01-01", state.coolingOffEndsAt)
        // Of the three blockers, the one without a message and the one with only a space are
        // dropped.
        assertEquals(listOf("Open case"), state.blockers)
        // Without statusLabel, phaseLabel becomes requestStatus, and an object without a data
        // envelope is read as well.
        assertEquals("Phase", parse("""{"phase":"active","phaseLabel":"Phase"}""")?.requestStatus)
    }

    @Test
    fun rejectsMissingOrUnknownPhaseAndMissingLabel() {
        assertNull(parse("""{"statusLabel":"x"}"""))
        assertNull(parse("""{"phase":"archived","statusLabel":"x"}"""))
        assertNull(parse("""{"phase":"active"}"""))
        // A JSON array is not an object, so the parser returns null.
        assertNull(parse("""[1]"""))
    }

    @Test
    fun withdrawNeedsCoolingOffAndCanonicalRequestId() {
        assertFalse(parse("""{"phase":"active","statusLabel":"x","requestId":"$id"}""")!!.canWithdraw)
        val upper = parse("""{"phase":"cooling_off","statusLabel":"x","requestId":"${id.uppercase()}"}""")!!
        // The uppercase id is dropped, and with it canWithdraw turns false even in cooling_off.
        assertNull(upper.requestId)
        assertFalse(upper.canWithdraw)
        assertNull(parse("""{"phase":"cooling_off","statusLabel":"x","requestId":"nope"}""")!!.requestId)
    }
}

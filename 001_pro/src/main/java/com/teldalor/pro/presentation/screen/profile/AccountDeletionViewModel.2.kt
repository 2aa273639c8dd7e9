package com.teldalor.pro.presentation.screen.profile

import com.teldalor.pro.core.common.apiDataOrSelf
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Extract the account-deletion lifecycle from the response data (or the payload itself). Returns null when
 *  the phase is missing or unrecognized, or when no status label is present. */
@OptIn(ExperimentalUuidApi::class)
public fun parseAccountDeletionState(payload: JsonElement): AccountDeletionUiState? {
    // A payload that is not a JSON object, whether directly or as its data, yields null.
    val obj = payload.apiDataOrSelf() as? JsonObject ?: return null

    val phase = obj.deletionText("phase") ?: return null
    // An unrecognized phase drops the whole state rather than falling back to a default phase.
    if (phase !in setOf(
            "active", "preparing", "cooling_off", "withdrawing",
            "pending_deletion", "deleting", "deleted", "blocked", "failed",
        )
    ) return null
    // statusLabel wins over phaseLabel; with neither present, even a valid phase yields null.
    val code = obj.deletionText("statusLabel") ?: obj.deletionText("phaseLabel") ?: return null
    // Only keep a request id that round-trips as a canonical UUID.
    val requestId = obj.deletionText("requestId")?.takeIf {
        // Malformed ids make parse throw, which counts as false; an uppercase id parses but fails
        // the lowercase comparison.
        runCatching { Uuid.parse(it).toString() == it }.getOrDefault(false)
    }
    return AccountDeletionUiState(
        phase = phase,
        status = obj.deletionText("status"),
        requestId = requestId,
        // withdraw is only valid during cooling-off, and only when a request id exists to withdraw.
        canWithdraw = phase == "cooling_off" && requestId != null,
        statusLabel = code,
        acceptedAt = obj.deletionText("acceptedAt"),
        coolingOffEndsAt = obj.deletionText("coolingOffEndsAt"),
        blockers = obj.deletionBlockers(),
    )
}

/** Non-blank primitive content under [key], or null. */
private fun JsonObject.deletionText(key: String): String? =
    (get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/** Messages of the `blockers` array entries that carry one. */
internal fun JsonObject.deletionBlockers(): List<String> =
    (get("blockers") as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.deletionText("message") }

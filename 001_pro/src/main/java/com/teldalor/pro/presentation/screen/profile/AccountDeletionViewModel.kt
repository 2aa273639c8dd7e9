/*
 * Drives the account-deletion screen. It loads the current deletion state, fetches eligibility
 * only while the account is active, and lets the user apply with a password or withdraw a
 * cooling-off request. Every action goes through runOperation, which allows one at a time and
 * manages the busy flag. Each action also goes through request, which sends the call via the
 * executor with the current session and refresh retry enabled. A state response replaces the whole
 * UI state, while an eligibility response only patches canApply, blockers and error.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import strings.AppStrings

@OptIn(ExperimentalUuidApi::class)
class AccountDeletionViewModel(
    private val repository: UserRepository,
) : ViewModel() {
    /**
     * Built with repository::refreshToken, which the executor can call for the refresh retry that
     * request turns on.
     */
    private val executor = AuthorizedUserRequestExecutor(repository::refreshToken)

    private val mutableState = MutableStateFlow(AccountDeletionUiState())
    val state: StateFlow<AccountDeletionUiState> = mutableState
    /**
     * These ids are reused by every apply or withdraw call until a withdraw succeeds, so repeated
     * attempts send the same id.
     */
    private var applyId = Uuid.random().toString()
    private var withdrawId = Uuid.random().toString()

    fun load() = runOperation {
        // If the state call fails or cannot be parsed, acceptState returns false and eligibility
        // is never requested.
        if (!acceptState(request { repository.currentAccountDeletion(it) })) return@runOperation
        loadEligibility()
    }

    private suspend fun loadEligibility() {
        // Eligibility is only checked for the "active" phase; other phases keep whatever canApply
        // the parsed state carries.
        if (mutableState.value.phase != "active") return
        when (val eligibility = request { repository.accountDeletionEligibility(it) }) {
            is ApiResult.Success -> {
                val data = apiDataOrSelf(eligibility.data) as? JsonObject
                // This is null when canApply is missing or not a boolean, which forces canApply to
                // false and shows the generic error.
                val allowed = (data?.get("canApply") as? JsonPrimitive)?.booleanOrNull
                // Blockers from the state response are merged with those from eligibility, minus
                // duplicates. For example, [A] plus [A, B] gives [A, B].
                mutableState.update {
                    it.copy(
                        canApply = allowed == true && it.phase == "active",
                        blockers = (it.blockers + (data?.deletionBlockers() ?: emptyList())).distinct(),
                        error = if (allowed == null) {
                            AppStrings.ui_data_cannot_displayed_moment_please_try_again_later
                        } else {
                            null
                        },
                    )
                }
            }

            is ApiResult.Failure -> mutableState.update { it.copy(
                canApply = false,
                error = eligibility.message,
            ) }
        }
    }

    fun apply(password: String) {
        // Apply is ignored unless eligibility allowed it and a non-blank password was given.
        if (!mutableState.value.canApply || password.isBlank()) return
        runOperation { acceptState(request { repository.applyAccountDeletion(applyId, password, it) }) }
    }

    fun withdraw() {
        val current = mutableState.value
        val requestId = current.requestId ?: return
        // canWithdraw is only set when the phase is cooling_off and a valid request id exists.
        if (!current.canWithdraw) return
        runOperation {
            if (acceptState(request { repository.withdrawAccountDeletion(requestId, withdrawId, it) })) {
                // Both ids are replaced only after a withdraw is accepted, and eligibility is then
                // re-read for the state just stored.
                applyId = Uuid.random().toString()
                withdrawId = Uuid.random().toString()
                loadEligibility()
            }
        }
    }

    // Runs one operation at a time; the busy flag is always cleared when it ends.
    private fun runOperation(operation: suspend () -> Unit) {
        // A call made while busy is dropped, not queued, and busy is set before the coroutine
        // starts.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                operation()
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled, instead of being
                // reported as a data error below.
                throw cancellation
            } catch (_: Exception) {
                mutableState.update {
                    it.copy(canApply = false, error = AppStrings.ui_data_cannot_displayed_moment_please_try_again_later)
                }
            } finally {
                // This also clears the busy = true that acceptState copies into a freshly parsed
                // state.
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * The String argument given to action is supplied by the executor. On session expiry,
     * SessionManager.clear is called.
     */
    private suspend fun request(action: suspend (String) -> ApiResult<out JsonElement>) =
        executor.execute(
            session = SessionManager.currentSession(),
            operation = AppStrings.privacy_delete_account,
            onSessionExpired = SessionManager::clear,
            allowRefreshRetry = true,
            request = action,
        )

    private fun acceptState(result: ApiResult<out JsonElement>): Boolean = when (result) {
        is ApiResult.Success -> {
            val parsed = parseAccountDeletionState(result.data)
            if (parsed == null) {
                mutableState.update { it.copy(
                    canApply = false,
                    canWithdraw = false,
                    error = AppStrings.ui_data_cannot_displayed_moment_please_try_again_later,
                ) }
                false
            } else {
                // The parsed state replaces everything, including error and canApply, while busy
                // stays true until runOperation's finally clears it.
                mutableState.value = parsed.copy(busy = true)
                true
            }
        }

        is ApiResult.Failure -> {
            mutableState.update { it.copy(
                canApply = false,
                error = result.message,
            ) }
            false
        }
    }
}

/** Extract the account-deletion lifecycle from the response data (or the payload itself). Returns null when
 *  the phase is missing or unrecognized, or when no status label is present. */
@OptIn(ExperimentalUuidApi::class)
fun parseAccountDeletionState(payload: JsonElement): AccountDeletionUiState? {
    // apiDataOrSelf unwraps the response's data if present, or uses the payload itself; anything
    // other than an object returns null.
    val obj = payload.apiDataOrSelf() as? JsonObject ?: return null

    // An unknown phase rejects the whole response rather than showing a partial state.
    val phase = obj.deletionText("phase") ?: return null
    if (phase !in setOf(
            "active", "preparing", "cooling_off", "withdrawing",
            "pending_deletion", "deleting", "deleted", "blocked", "failed",
        )
    ) return null
    // A missing statusLabel falls back to phaseLabel, and if both are absent the state is
    // rejected.
    val code = obj.deletionText("statusLabel") ?: obj.deletionText("phaseLabel") ?: return null
    // Only keep a request id that round-trips as a canonical UUID.
    val requestId = obj.deletionText("requestId")?.takeIf {
        // A request id that fails to parse, or that does not print back exactly as received,
        // becomes null instead of failing the whole parse.
        runCatching { Uuid.parse(it).toString() == it }.getOrDefault(false)
    }
    return AccountDeletionUiState(
        phase = phase,
        status = obj.deletionText("status"),
        requestId = requestId,
        // withdraw is only valid during cooling-off, and only when a request id exists to withdraw.
        canWithdraw = phase == "cooling_off" && requestId != null,
        requestStatus = code,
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

/*
 * Runs the account-consent withdrawal for a profile screen and exposes its progress as a single
 * state flow. Calling withdraw marks the state busy, then sends the password with the current
 * session's token through the shared request executor. The reply is turned into a fresh state:
 * idle on a confirmed withdrawal, otherwise an error message. A confirmed withdrawal also turns
 * off the sync consent in settings and restricts online access for the session.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import com.teldalor.pro.domain.usecase.setSyncPrivacyConsent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import strings.AppStrings

/** Withdraws the account's consent; a withdrawal also clears the sync consent kept in [settings]. */
class AccountPrivacyViewModel(
    private val repository: UserRepository,
    private val settings: Settings,
) : ViewModel() {
    private val executor = AuthorizedUserRequestExecutor(repository::refreshToken)
    private val mutableState = MutableStateFlow(AccountPrivacyUiState())
    val state: StateFlow<AccountPrivacyUiState> = mutableState.asStateFlow()

    fun clearError() {
        // Ignored while busy, so an in-flight request keeps its busy flag and withdraw cannot
        // start a second call.
        if (!mutableState.value.busy) mutableState.value = AccountPrivacyUiState()
    }

    fun withdraw(password: String) {
        // A second tap while busy and a blank password both return without touching state, so no
        // error is shown for them.
        if (mutableState.value.busy) return
        if (password.isBlank()) return
        mutableState.value = AccountPrivacyUiState(busy = true)
        viewModelScope.launch {
            try {
                val result = executor.execute(
                    session = SessionManager.currentSession(),
                    operation = AppStrings.privacy_withdraw_online,
                    onSessionExpired = SessionManager::clear,
                    allowRefreshRetry = true,
                ) { accessToken -> repository.withdrawAccountConsent(password, accessToken) }
                mutableState.value = when (result) {
                    is ApiResult.Success -> {
                        // Only a boolean true under consentWithdrawn counts as success. A missing
                        // key, a non-object body or a string like "yes" all read as false.
                        val withdrawn = ((apiDataOrSelf(result.data) as? JsonObject)
                            ?.get("consentWithdrawn") as? JsonPrimitive)
                            ?.booleanOrNull == true
                        if (withdrawn) {
                            // The sync consent is cleared before online access is restricted.
                            setSyncPrivacyConsent(settings, false)
                            SessionManager.restrictOnlineAccess()
                            AccountPrivacyUiState()
                        } else {
                            AccountPrivacyUiState(error = AppStrings.ui_data_cannot_displayed_moment_please_try_again_later)
                        }
                    }

                    is ApiResult.Failure -> AccountPrivacyUiState(error = result.message)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of showing an
                // error.
                throw cause
            } catch (_: Exception) {
                // Any other exception clears the busy flag and shows a generic error.
                mutableState.value = AccountPrivacyUiState(error = AppStrings.ui_operation_failed_please_try_again_later)
            }
        }
    }
}

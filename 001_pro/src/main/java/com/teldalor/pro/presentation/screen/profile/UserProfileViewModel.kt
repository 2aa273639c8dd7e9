/*
 * Drives the profile screen from one state flow plus a buffered channel of one-shot effects. Every
 * network call goes through the shared executor in authorized(), and any exception is turned into
 * an ApiResult.Failure with a generic message. refreshProfile parses a successful response with
 * parseUserProfile and copies the account fields into the live session through
 * syncUserProfileToSession. A successful withdrawal starts a refresh. The isRefreshingPage flag
 * stops a second refresh from starting, and it also blocks withdrawals while a refresh is running.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.withUserProfileSnapshot
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.data.mapper.displaySuccessMessageOrNull
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import strings.AppStrings

/**
 * Loads the profile shown in the account menu and withdraws pending profile reviews. A session
 * that can no longer be refreshed ends in [ProfileEffect.LoggedOut].
 */
class UserProfileViewModel(
    private val repository: UserRepository,
) : ViewModel() {
    /**
     * All authorized calls share this single executor, which is given repository::refreshToken as
     * its way to obtain a new token.
     */
    private val executor = AuthorizedUserRequestExecutor(repository::refreshToken)
    private val mutableState = MutableStateFlow(UserProfileUiState())
    val state: StateFlow<UserProfileUiState> = mutableState.asStateFlow()
    /**
     * The channel is BUFFERED, so the trySend in onSessionExpired can queue a LoggedOut effect
     * without suspending. Because receiveAsFlow is used, each effect is received by only one
     * collector.
     */
    private val effects = Channel<ProfileEffect>(Channel.BUFFERED)
    val effect: Flow<ProfileEffect> = effects.receiveAsFlow()

    /** Keeps the loaded profile only while it belongs to [session]'s account, then reloads it. */
    fun onSessionChanged(session: AuthSession) {
        mutableState.update { current ->
            val kept = current.profile?.takeIf {
                session.userUuid?.let { uuid -> uuid == it.uuid }
                    ?: session.userEmail?.equals(it.email, ignoreCase = true) ?: false
            }
            // Old feedback is cleared so that a message from the previous account does not stay on
            // screen.
            current.copy(profile = kept, hasCheckedProfileCache = true, profileFeedback = null)
        }
        refreshProfile()
    }

    fun refreshProfile() {
        // Repeated calls are ignored while a refresh is in flight, and the flag is cleared only
        // when the coroutine finishes.
        if (mutableState.value.isRefreshingPage) return
        mutableState.update { it.copy(isRefreshingPage = true, pageErrorMessage = null) }
        viewModelScope.launch {
            // The session is captured before the request so that syncUserProfileToSession can
            // check the result against the account the request was made for.
            val requestSession = SessionManager.currentOnlineSession()
            val result = runCatching { authorized(requestSession) { repository.profile(it) } }
                .getOrElse { ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later, it) }
            // A Failure, or a Success whose data lacks uuid, name or email, gives null here.
            val profile = (result as? ApiResult.Success)?.data?.let(::parseUserProfile)
            if (profile != null) syncUserProfileToSession(profile, requestSession)
            // A null result keeps the previously shown profile. A Failure shows its own message. A
            // Success that cannot be parsed shows the generic "cannot be displayed" text.
            mutableState.update {
                it.copy(
                    profile = profile ?: it.profile,
                    isRefreshingPage = false,
                    pageErrorMessage = when {
                        result is ApiResult.Failure -> result.message
                        profile == null -> AppStrings.ui_data_cannot_displayed_moment_please_try_again_later
                        else -> null
                    },
                )
            }
        }
    }

    fun withdrawProfileReview() {
        val current = mutableState.value
        // Withdrawal is refused while a refresh runs, and refreshProfile does not check the
        // withdrawal flag.
        if (current.isWithdrawingProfileReview || current.isRefreshingPage) return
        mutableState.update { it.copy(isWithdrawingProfileReview = true, profileFeedback = null) }
        viewModelScope.launch {
            val result = runCatching {
                authorized(SessionManager.currentOnlineSession()) { repository.withdrawProfileReview(it) }
            }.getOrElse { ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later, it) }
            mutableState.update {
                it.copy(
                    isWithdrawingProfileReview = false,
                    profileFeedback = when (result) {
                        is ApiResult.Success -> displaySuccessMessageOrNull(result.data)
                            ?.let { message -> SectionFeedback(AuthStatusTone.Success, message) }
                        is ApiResult.Failure -> SectionFeedback(AuthStatusTone.Error, result.message)
                    },
                )
            }
            // The withdrawing flag is already false at this point, and a refresh still in progress
            // makes this call return early.
            if (result is ApiResult.Success) refreshProfile()
        }
    }

    /**
     * This wraps a request for the executor, labels it with the personal-data operation name, and
     * turns an expired session into a LoggedOut effect.
     */
    private suspend fun authorized(
        session: AuthSession?,
        request: suspend (String) -> ApiResult<JsonElement>,
    ): ApiResult<JsonElement> = executor.execute(
        session = session,
        operation = AppStrings.ui_personal_data,
        onSessionExpired = { effects.trySend(ProfileEffect.LoggedOut) },
        request = request,
    )
}

/** The profile in [payload] (or its data), or null without uuid, name or email. */
internal fun parseUserProfile(payload: JsonElement): UserProfileViewData? {
    // Any payload that is not a JSON object after apiDataOrSelf gives null.
    val obj = payload.apiDataOrSelf() as? JsonObject ?: return null
    // A missing key, a non-primitive value, JSON null, or blank content all give null.
    fun text(key: String) = (obj[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    // A missing uuid, name or email returns null from the whole function. profileEditable falls
    // back to true when it is absent or not a boolean, and status is null when it is not an
    // integer.
    return UserProfileViewData(
        uuid = text("uuid") ?: return null,
        name = text("name") ?: return null,
        email = text("email") ?: return null,
        avatar = text("avatar"),
        signature = text("signature"),
        status = (obj["status"] as? JsonPrimitive)?.intOrNull,
        profileEditable = (obj["profileEditable"] as? JsonPrimitive)?.booleanOrNull ?: true,
    )
}

/**
 * 将资料编辑结果同步到当前内存会话：
 * 仅当请求会话与当前会话属于同一账号时，更新用户名、邮箱和头像。
 */
internal fun syncUserProfileToSession(
    profile: UserProfileViewData,
    requestSession: AuthSession?,
) {
    // Nothing is changed when there is no snapshot or it belongs to another account. The checked
    // snapshot is passed to updateIfCurrent together with the change.
    SessionManager.snapshot()
        ?.takeIf { it.session.isSameAccountAs(requestSession) }
        ?.let { snapshot ->
            SessionManager.updateIfCurrent(snapshot) { session ->
                session.withUserProfileSnapshot(
                    username = profile.name,
                    userEmail = profile.email,
                    userAvatar = profile.avatar,
                )
            }
        }
}

/**
 * Fields are compared in order: uuid if both have one, else email (ignoring case) if both have
 * one, else tokens. Example: if only one side has a uuid but both have emails, the emails decide
 * the match.
 */
private fun AuthSession.isSameAccountAs(other: AuthSession?): Boolean {
    if (other == null) return false
    val thisUuid = userUuid
    val otherUuid = other.userUuid
    if (thisUuid != null && otherUuid != null) return thisUuid == otherUuid
    val thisEmail = userEmail
    val otherEmail = other.userEmail
    if (thisEmail != null && otherEmail != null) return thisEmail.equals(otherEmail, ignoreCase = true)
    // When both refresh tokens are null, this clause alone cannot make the sessions match.
    return accessToken == other.accessToken ||
        (refreshToken != null && refreshToken == other.refreshToken)
}

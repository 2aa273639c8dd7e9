/*
 * Edits the user's name, signature and avatar. The view model keeps the loaded profile and the
 * form fields in one state flow. load and save both go through launchOperation, which checks, sets
 * and clears the busy flag. Requests run through authorized, which uses the current online session
 * and turns an expired session into a logout effect. showProfile then either parses the returned
 * profile, writes it into the session and refills the form, or shows an error and leaves the form
 * as it was. The route loads once, collects effects, and allows editing only when idle and the
 * profile reports it editable.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.AuthSession
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.data.mapper.displaySuccessMessageOrNull
import com.teldalor.pro.domain.model.ProfileAvatarUpload
import com.teldalor.pro.domain.model.UpdateProfileCommand
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import com.teldalor.pro.presentation.component.FeatureSubmitButton
import com.teldalor.pro.presentation.component.FeatureTextField
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import strings.AppStrings

/** Largest avatar picture the picker may deliver. */
private const val MAX_AVATAR_BYTES = 2L * 1024 * 1024

/**
 * profile is the last loaded profile and gates editing. name and signature are the form values,
 * and avatar is a picture picked but not yet saved.
 */
data class EditProfileUiState(
    val profile: UserProfileViewData? = null,
    val name: String = "",
    val signature: String = "",
    val avatar: DeliveredAvatarPicture? = null,
    val busy: Boolean = false,
    val feedback: SectionFeedback? = null,
)

/**
 * Loads the profile into the form and saves name, signature and avatar. A saved profile is
 * written into the session; a session that can no longer be refreshed ends in [ProfileEffect.LoggedOut].
 */
class EditProfileViewModel(private val repository: UserRepository) : ViewModel() {
    private val executor = AuthorizedUserRequestExecutor(repository::refreshToken)
    private val mutableState = MutableStateFlow(EditProfileUiState())
    val state: StateFlow<EditProfileUiState> = mutableState.asStateFlow()
    /**
     * Buffered, so a logout effect sent before the route starts collecting waits for the
     * collector.
     */
    private val effects = Channel<ProfileEffect>(Channel.BUFFERED)
    val effect = effects.receiveAsFlow()

    fun edit(transform: (EditProfileUiState) -> EditProfileUiState) {
        // Refused while busy, so fields cannot change during a running load or save; an accepted
        // edit clears feedback.
        if (!mutableState.value.busy) mutableState.update { transform(it).copy(feedback = null) }
    }

    /**
     * A delivered picture goes through edit, so it is dropped while busy. A failure message is set
     * directly and shows even while busy. Cancelling leaves the state untouched.
     */
    fun onAvatarOutcome(outcome: AvatarPictureOutcome) = when (outcome) {
        is AvatarPictureOutcome.Delivered -> edit { it.copy(avatar = outcome.picture) }
        is AvatarPictureOutcome.Failed -> mutableState.update { it.copy(feedback = SectionFeedback(AuthStatusTone.Error, outcome.message)) }
        AvatarPictureOutcome.Cancelled -> Unit
    }

    /**
     * load passes no success message, so a successful load clears feedback instead of announcing
     * itself.
     */
    fun load() = launchOperation { session ->
        val result = authorized(session) { repository.profile(it) }
        showProfile(result, session, null)
    }

    fun save() {
        val current = mutableState.value
        // A missing or uneditable profile stops here, which also covers a save tapped before the
        // first load succeeded.
        if (current.profile?.profileEditable != true) return
        // name is trimmed and sent as null when nothing is left; for example, "  Ann " gives "Ann"
        // and "   " gives null. signature is trimmed but sent even when empty. An avatar is sent
        // only when one was picked.
        val command = UpdateProfileCommand(
            name = current.name.trim().takeIf { it.isNotEmpty() },
            signature = current.signature.trim(),
            avatar = current.avatar?.let { ProfileAvatarUpload(it.bytes, it.contentType) },
        )
        launchOperation { session ->
            val result = authorized(session) { repository.updateProfile(command, it) }
            // The success text comes from displaySuccessMessageOrNull on the response data; a
            // failure or a null from that function shows no success text.
            showProfile(result, session, (result as? ApiResult.Success)?.data?.let(::displaySuccessMessageOrNull))
        }
    }

    /** Takes the profile from a successful [result], else keeps the form and shows the failure. */
    private fun showProfile(result: ApiResult<JsonElement>, session: AuthSession?, successMessage: String?) {
        // profile is null both on Failure and on a Success whose data parseUserProfile cannot
        // read.
        val profile = (result as? ApiResult.Success)?.data?.let(::parseUserProfile)
        // The session copy is updated before the form, and only when a profile was parsed.
        if (profile != null) syncUserProfileToSession(profile, session)
        mutableState.update {
            // On success the form is refilled from the returned profile, replacing anything typed,
            // and the picked avatar is dropped.
            when {
                // A failure keeps the profile, the typed fields and the picked avatar, so the user
                // can retry without re-entering them.
                result is ApiResult.Failure -> it.copy(feedback = SectionFeedback(AuthStatusTone.Error, result.message))
                // A success without a readable profile is also reported as an error, with the
                // generic message.
                profile == null -> it.copy(
                    feedback = SectionFeedback(AuthStatusTone.Error, AppStrings.ui_data_cannot_displayed_moment_please_try_again_later),
                )
                else -> it.copy(
                    profile = profile,
                    name = profile.name,
                    signature = profile.signature.orEmpty(),
                    avatar = null,
                    feedback = successMessage?.let { message -> SectionFeedback(AuthStatusTone.Success, message) },
                )
            }
        }
    }

    private fun launchOperation(operation: suspend (AuthSession?) -> Unit) {
        // A load or save requested while another runs is ignored, not queued.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true, feedback = null) }
        viewModelScope.launch {
            try {
                // The session is read when the coroutine runs. A CancellationException is
                // rethrown, so a cleared view model is not reported as a failure; any other
                // throwable shows the generic error.
                runCatching { operation(SessionManager.currentOnlineSession()) }.onFailure { cause ->
                    if (cause is kotlinx.coroutines.CancellationException) throw cause
                    mutableState.update { it.copy(feedback = SectionFeedback(AuthStatusTone.Error, AppStrings.ui_operation_failed_please_try_again_later)) }
                }
            } finally {
                // Because this is in finally, busy is cleared after success, failure and
                // cancellation alike, and after showProfile has set its feedback.
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Both load and save pass the modify-information label to the executor. An expired session
     * emits LoggedOut with trySend, which does not suspend.
     */
    private suspend fun authorized(session: AuthSession?, request: suspend (String) -> ApiResult<JsonElement>) =
        executor.execute(
            session = session,
            operation = AppStrings.ui_modify_information,
            onSessionExpired = { effects.trySend(ProfileEffect.LoggedOut) },
            request = request,
        )
}

@Composable
fun EditProfileRoute(
    viewModelKey: String,
    userRepository: UserRepository,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
) {
    val viewModel = viewModel(key = viewModelKey) { EditProfileViewModel(userRepository) }
    val state by viewModel.state.collectAsState()
    // load only launches work and returns, so effect collection starts right after it. Collection
    // ends when the route leaves composition or the view model instance changes.
    LaunchedEffect(viewModel) {
        viewModel.load()
        viewModel.effect.collect(EditProfileRouteCollector(onLogout))
    }
    val profile = state.profile
    // Editing needs an idle view model and a loaded profile that allows it, so this is false
    // during the first load.
    val editable = !state.busy && profile?.profileEditable == true
    AccountEditorScaffold(
        title = AppStrings.ui_modify_information,
        onNavigateBack = onNavigateBack,
        onLogout = onLogout,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (state.busy) LinearProgressIndicator()
            if (profile != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    ProfileAvatar(profile.avatar, profile.initials(), 64.dp)
                    Text(profile.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A loaded but locked profile keeps every control disabled, and this line says
                // why.
                if (!profile.profileEditable) Text(AppStrings.ui_profile_review_pending_lock)
            }
            // The picker output is capped at MAX_AVATAR_BYTES, which is 2 × 1024 × 1024 =
            // 2,097,152 bytes. Each outcome goes to onAvatarOutcome.
            AvatarPictureAction(
                maxOutputBytes = MAX_AVATAR_BYTES,
                onOutcome = viewModel::onAvatarOutcome,
                enabled = editable,
            ) { Text(AppStrings.ui_choose_avatar) }
            // The placeholders show the loaded values, so they appear only when a field is
            // emptied.
            FeatureTextField(
                label = AppStrings.ui_name,
                value = state.name,
                onValueChange = { value -> viewModel.edit { it.copy(name = value) } },
                placeholder = profile?.name.orEmpty(),
                keyboardType = KeyboardType.Text,
                leadingIcon = Icons.Filled.Person,
                enabled = editable,
            )
            FeatureTextField(
                label = AppStrings.ui_signature,
                value = state.signature,
                onValueChange = { value -> viewModel.edit { it.copy(signature = value) } },
                placeholder = profile?.signature.orEmpty(),
                keyboardType = KeyboardType.Text,
                leadingIcon = Icons.Filled.Edit,
                enabled = editable,
            )
            // Only the Error tone is drawn in the error colour; success feedback uses the muted
            // variant colour.
            state.feedback?.let {
                Text(
                    it.text,
                    color = if (it.tone == AuthStatusTone.Error) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Retry replaces Confirm only when no profile is loaded and nothing is running. During
            // the first load, Confirm shows but is disabled.
            if (profile == null && !state.busy) {
                FeatureSubmitButton(text = AppStrings.ui_retry, onClick = viewModel::load)
            } else {
                FeatureSubmitButton(text = AppStrings.ui_confirm, onClick = viewModel::save, enabled = editable)
            }
        }
    }
}

package com.teldalor.pro.presentation.screen.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.data.mapper.dataListOrNull
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.network.ProApiHeaderOverride
import com.teldalor.pro.core.network.ProApiHeaderOverrideSetting
import com.teldalor.pro.core.network.decodeProApiHeaderOverride
import com.teldalor.pro.core.network.runtimeDeviceIdentity
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.domain.repository.SettingRepository
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import com.teldalor.pro.domain.usecase.DeviceSettingsSyncService
import com.russhwolf.settings.Settings
import kotlin.coroutines.cancellation.CancellationException
import kotlin.text.contains
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

import strings.AppStrings

private fun String.isMissingDeviceTargetsMessage(): Boolean {
    return contains(
        AppStrings.ui_device_not_found,
    ) || contains(AppStrings.legacy_profile_device_not_found_marker)
        || contains(
            AppStrings.legacy_profile_no_device_found_marker,
        )
}

/**
 * Blank input falls back to "device"; " phone " becomes "phone".
 */
private fun String.normalizedTargetType(): String = normalizedOptionalText() ?: "device"

/**
 * Null, empty and whitespace-only values all become null.
 */
private fun String?.normalizedOptionalText(): String? =
    this
        ?.trim()
        ?.takeIf(String::isNotEmpty)

/**
 * Lists the account's setting targets and acts on one: use it (this installation then works under
 * the target's device key, after pulling its settings), copy its settings to this device, or
 * delete it on the server. One action runs at a time; a session that can no longer be refreshed
 * ends in [ProfileEffect.LoggedOut].
 */
class PersonalSettingsViewModel(
    private val repository: SettingRepository,
    userRepository: UserRepository,
    private val settings: Settings,
    private val deviceSync: DeviceSettingsSyncService,
) : ViewModel() {
    private val executor = AuthorizedUserRequestExecutor(userRepository::refreshToken)
    private val mutableState = MutableStateFlow(PersonalSettingsUiState(activeRequestHeaderDeviceKey = activeDeviceKey()))
    val state: StateFlow<PersonalSettingsUiState> = mutableState.asStateFlow()
    private val effects = Channel<ProfileEffect>(Channel.BUFFERED)
    val effect: Flow<ProfileEffect> = effects.receiveAsFlow()

    /** Reloads the targets; a call while a load runs is ignored. */
    fun load() {
        if (mutableState.value.isLoading) return
        mutableState.update { it.copy(isLoading = true, pageErrorMessage = null) }
        viewModelScope.launch {
            try {
                val result = authorized { repository.targets(it) }
                mutableState.update { current ->
                    when (result) {
                        is ApiResult.Success -> result.data.toSettingTargetsPayload()
                            ?.let { current.copy(targets = it.targets) }
                            ?: current.copy(pageErrorMessage = AppStrings.ui_data_cannot_displayed_moment_please_try_again_later)
                        // The server reports an account without targets as a missing device.
                        is ApiResult.Failure -> if (result.message.isMissingDeviceTargetsMessage()) {
                            current.copy(targets = emptyList())
                        } else {
                            current.copy(pageErrorMessage = result.message)
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                mutableState.update { it.copy(pageErrorMessage = AppStrings.ui_operation_failed_please_try_again_later) }
            } finally {
                mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    /**
     * Pulls every setting of the target and, in the same commit, stores the header override, so
     * requests and sync run under the target's device key from then on.
     */
    fun useTarget(target: SettingTargetViewData) = withDeviceKey(target) { deviceKey ->
        val override = ProApiHeaderOverride(
            deviceKey = deviceKey,
            deviceType = target.subType.normalizedOptionalText() ?: runtimeDeviceIdentity().type,
            deviceName = target.name.normalizedOptionalText(),
        )
        runTargetAction(AppStrings.ui_switched_setting_arg0.format(target.name)) {
            deviceSync.pullAllRemoteSettings(deviceKey) {
                settings.putString(ProApiHeaderOverrideSetting, Json.encodeToString(ProApiHeaderOverride.serializer(), override))
            }
        }
    }

    /** Drops the header override: this installation works under its own device key again. */
    fun cancelUseTarget() {
        if (mutableState.value.isTargetActionSubmitting) return
        settings.remove(ProApiHeaderOverrideSetting)
        mutableState.update {
            it.copy(
                activeRequestHeaderDeviceKey = activeDeviceKey(),
                feedback = SectionFeedback(AuthStatusTone.Success, AppStrings.ui_this_device_has_been_restored_its_original_settings),
            )
        }
    }

    /** Restores every setting of the target on this device. */
    fun cloneTarget(target: SettingTargetViewData) = withDeviceKey(target) { deviceKey ->
        runTargetAction(AppStrings.profile_value_copied_arg0.format(target.name)) { deviceSync.pullAllRemoteSettings(deviceKey) }
    }

    /** Deletes the target's settings on the server, then reloads the list. */
    fun deleteTarget(target: SettingTargetViewData) =
        runTargetAction(AppStrings.ui_arg0_has_been_deleted.format(target.name), onSuccess = ::load) {
            authorized { repository.deleteTarget(target.id, it) }
        }

    /** A target without a usable key gets an error and no action. */
    private fun withDeviceKey(target: SettingTargetViewData, action: (String) -> Unit) {
        val deviceKey = target.requestHeaderDeviceKey() ?: return mutableState.update {
            it.copy(feedback = SectionFeedback(AuthStatusTone.Error, AppStrings.ui_this_settings_snapshot_cannot_be_used_try_another_one))
        }
        action(deviceKey)
    }

    // Only one target action at a time; a call while one runs is ignored.
    private fun runTargetAction(
        successMessage: String,
        onSuccess: () -> Unit = {},
        action: suspend () -> ApiResult<*>,
    ) {
        if (mutableState.value.isTargetActionSubmitting) return
        mutableState.update { it.copy(isTargetActionSubmitting = true, feedback = null) }
        viewModelScope.launch {
            val feedback = try {
                when (val result = action()) {
                    is ApiResult.Success -> SectionFeedback(AuthStatusTone.Success, successMessage)
                    is ApiResult.Failure -> SectionFeedback(AuthStatusTone.Error, result.message)
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                SectionFeedback(AuthStatusTone.Error, AppStrings.ui_operation_failed_please_try_again_later)
            }
            mutableState.update {
                it.copy(
                    isTargetActionSubmitting = false,
                    feedback = feedback,
                    activeRequestHeaderDeviceKey = activeDeviceKey(),
                )
            }
            if (feedback.tone == AuthStatusTone.Success) onSuccess()
        }
    }

    private suspend fun authorized(request: suspend (String) -> ApiResult<JsonElement>) =
        executor.execute(
            session = SessionManager.currentOnlineSession(),
            operation = AppStrings.ui_personalization,
            onSessionExpired = { effects.trySend(ProfileEffect.LoggedOut) },
            request = request,
        )

    private fun activeDeviceKey(): String? =
        decodeProApiHeaderOverride(settings.getString(ProApiHeaderOverrideSetting, ""))?.deviceKey
}

/** Reads `list` (or a bare array) of the server's answer; null when the answer has neither shape. */
internal fun JsonElement.toSettingTargetsPayload(): SettingTargetsPayload? {
    val data = apiDataOrSelf()
    val records = dataListOrNull() ?: return null
    val targets = records.mapNotNull { (it as? JsonObject)?.toSettingTargetViewData() }
    return SettingTargetsPayload(
        targets = targets,
        total = ((data as? JsonObject)?.get("total") as? JsonPrimitive)?.intOrNull ?: targets.size,
    )
}

/** A record without a target id is skipped; a missing name falls back to the id. */
private fun JsonObject.toSettingTargetViewData(): SettingTargetViewData? {
    val id = firstText("targetId", "target_id", "id") ?: return null
    return SettingTargetViewData(
        id = id,
        name = firstText("name", "deviceName", "device_name") ?: id,
        deviceKey = firstText("deviceKey", "device_key"),
        type = firstText("type"),
        description = firstText("description"),
        subType = firstText("subType", "sub_type", "deviceType", "device_type"),
    )
}

/** Trimmed text of the first of the names that holds a non-blank primitive. */
internal fun JsonObject.firstText(vararg names: String): String? = names.firstNotNullOfOrNull {
    (get(it) as? JsonPrimitive)?.contentOrNull.normalizedOptionalText()
}

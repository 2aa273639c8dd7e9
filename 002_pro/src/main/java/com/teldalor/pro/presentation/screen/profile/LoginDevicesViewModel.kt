/*
 * Keeps the devices page in one state flow and sends one-off logout effects through a buffered
 * channel. `load` and `removeDevice` follow the same steps. Each first marks its work in the state
 * before it launches a coroutine in viewModelScope. It then sends its request through
 * `authorized`, which pairs the current online session with an executor built on the repository's
 * token refresh. Finally it folds the result back into the state. Any exception other than
 * cancellation becomes a generic message, and cancellation is rethrown. The two JSON extension
 * functions at the end turn the server's answer into UserDeviceViewData records.
 */
package com.teldalor.pro.presentation.screen.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.common.apiDataOrSelf
import com.teldalor.pro.data.mapper.dataListOrNull
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.data.mapper.displaySuccessMessageOrNull
import com.teldalor.pro.domain.repository.UserRepository
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import kotlin.coroutines.cancellation.CancellationException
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
import kotlinx.serialization.json.intOrNull
import strings.AppStrings

/**
 * Lists the devices signed in to the account and removes them. Removing this device, or a
 * session that can no longer be refreshed, ends in [ProfileEffect.LoggedOut].
 */
class LoginDevicesViewModel(private val repository: UserRepository) : ViewModel() {
    /**
     * Every request of this model goes through this one executor, by way of authorized.
     */
    private val executor = AuthorizedUserRequestExecutor(repository::refreshToken)
    private val mutableState = MutableStateFlow(LoginDevicesUiState())
    val state: StateFlow<LoginDevicesUiState> = mutableState.asStateFlow()
    /**
     * receiveAsFlow hands each effect to only one collector, and the buffer lets senders queue
     * effects while no collector is active.
     */
    private val effects = Channel<ProfileEffect>(Channel.BUFFERED)
    val effect: Flow<ProfileEffect> = effects.receiveAsFlow()

    /** Reloads the devices; a call while a load runs is ignored. */
    fun load() {
        // The check and the update below both run before the coroutine is launched, so a second
        // call made after this one returns sees isLoading already true.
        if (mutableState.value.isLoading) return
        // The old error is cleared so a retry starts without it. The previous devices stay listed
        // until a new answer replaces them.
        mutableState.update { it.copy(isLoading = true, pageErrorMessage = null) }
        viewModelScope.launch {
            try {
                val result = authorized { repository.devices(it) }
                // Devices are replaced only by a readable Success. A Success that has neither
                // answer shape keeps the old list and shows the "cannot display" message.
                mutableState.update { current ->
                    when (result) {
                        is ApiResult.Success -> result.data.toUserDevicesPayload()
                            ?.let { current.copy(devices = it.devices) }
                            ?: current.copy(pageErrorMessage = AppStrings.ui_data_cannot_displayed_moment_please_try_again_later)
                        is ApiResult.Failure -> current.copy(pageErrorMessage = result.message)
                    }
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as a failure; the
                // finally block still runs.
                throw cause
            } catch (_: Exception) {
                // Any other exception, for example from parsing or the session lookup, leaves the
                // devices unchanged and shows a generic message.
                mutableState.update { it.copy(pageErrorMessage = AppStrings.ui_operation_failed_please_try_again_later) }
            } finally {
                // Runs on success, failure and cancellation alike, so isLoading can never stay set
                // and block later loads.
                mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    /** A device already being removed is ignored; removing this device signs out here too. */
    fun removeDevice(deviceId: Long, isCurrentDevice: Boolean) {
        // The guard is per device, so different devices can be removed at the same time.
        if (deviceId in mutableState.value.removingDeviceIds) return
        // The previous feedback is cleared so it does not stay on screen while this removal runs.
        mutableState.update { it.copy(removingDeviceIds = it.removingDeviceIds + deviceId, feedback = null) }
        viewModelScope.launch {
            // Exceptions are turned into a Failure so that the single state update below handles
            // every non-cancelled outcome.
            val result = try {
                authorized { repository.removeDevice(deviceId, it) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later)
            }
            // On success the device is dropped from the local list without a reload. The trailing
            // copy frees the id in both branches. Example: removingDeviceIds {3, 7}, and removing
            // 3 succeeds, so the list loses id 3 and the set becomes {7}.
            mutableState.update { current ->
                when (result) {
                    is ApiResult.Success -> current.copy(
                        devices = current.devices.filterNot { it.id == deviceId },
                        feedback = displaySuccessMessageOrNull(result.data)?.let { SectionFeedback(AuthStatusTone.Success, it) },
                    )
                    is ApiResult.Failure -> current.copy(feedback = SectionFeedback(AuthStatusTone.Error, result.message))
                }.copy(removingDeviceIds = current.removingDeviceIds - deviceId)
            }
            // The session is cleared before LoggedOut is sent, so it is already gone when the
            // effect is handled. A failed removal of this device keeps the user signed in.
            if (result is ApiResult.Success && isCurrentDevice) {
                SessionManager.clear()
                effects.send(ProfileEffect.LoggedOut)
            }
        }
    }

    /**
     * The session is read anew at each call, and both listing and removal use the same operation
     * label. On an expired session, trySend queues LoggedOut without suspending and ignores
     * whether it was accepted.
     */
    private suspend fun authorized(request: suspend (String) -> ApiResult<JsonElement>) =
        executor.execute(
            session = SessionManager.currentOnlineSession(),
            operation = AppStrings.ui_log_into_device,
            onSessionExpired = { effects.trySend(ProfileEffect.LoggedOut) },
            request = request,
        )
}

/** Reads `list` (or a bare array) of the server's answer; null when the answer has neither shape. */
internal fun JsonElement.toUserDevicesPayload(): UserDevicesPayload? {
    // data is used only to look up "total"; the records themselves are read from the receiver.
    val data = apiDataOrSelf()
    val records = dataListOrNull() ?: return null
    // Entries that are not objects, and records rejected below, are dropped silently, so devices
    // can be shorter than records.
    val devices = records.mapNotNull { (it as? JsonObject)?.toUserDeviceViewData() }
    // total is a numeric "total" in data, or else the count of kept devices. Example: 3 records,
    // one without an id, and no total give total 2. load reads only devices.
    return UserDevicesPayload(
        devices = devices,
        total = ((data as? JsonObject)?.get("total") as? JsonPrimitive)?.intOrNull ?: devices.size,
    )
}

/** A record without a numeric id or a device key is skipped; a missing name falls back to the key. */
private fun JsonObject.toUserDeviceViewData(): UserDeviceViewData? {
    // The id must parse as a Long. A text such as "abc", or a missing id, skips the whole record.
    val id = firstText("id")?.toLongOrNull() ?: return null
    val deviceKey = firstText("device_key", "deviceKey") ?: return null
    // A missing type becomes empty, and a createdAt that is missing or not a whole number becomes
    // 0.
    return UserDeviceViewData(
        id = id,
        deviceType = firstText("device_type", "deviceType").orEmpty(),
        deviceName = firstText("device_name", "deviceName") ?: deviceKey,
        deviceKey = deviceKey,
        createdAt = firstText("created_at", "createdAt")?.toLongOrNull() ?: 0L,
    )
}

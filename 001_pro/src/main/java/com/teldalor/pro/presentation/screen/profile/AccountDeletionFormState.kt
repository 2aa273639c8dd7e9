package com.teldalor.pro.presentation.screen.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * In-memory form state for account deletion. The fields are cleared whenever the phase changes.
 */
class AccountDeletionFormState {
    val password: MutableState<String> = mutableStateOf("")
    val passwordVisible: MutableState<Boolean> = mutableStateOf(false)
    val confirmed: MutableState<Boolean> = mutableStateOf(false)
    private var phase: String? = null

    fun onPhaseChanged(value: String?) {
        // An unchanged phase keeps typed input. Because phase starts as null, a first call with
        // null clears nothing.
        if (phase == value) return
        phase = value
        password.value = ""
        passwordVisible.value = false
        confirmed.value = false
    }
}

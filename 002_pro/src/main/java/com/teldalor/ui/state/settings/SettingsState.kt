package com.teldalor.ui.state.settings

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app settings as the screens read them; [reload] tells them the stored values changed. */
class SettingsState(val settings: Settings) {
    private val _revision = MutableStateFlow(0L)

    /** Grows on every [reload], so collectors read the settings again. */
    val revision: StateFlow<Long> = _revision

    fun reload() {
        _revision.value += 1
    }
}

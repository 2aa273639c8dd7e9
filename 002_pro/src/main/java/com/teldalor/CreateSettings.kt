package com.teldalor

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences

/** The application's persistent settings: on desktop, the user preferences node of TeldaLor. */
fun createSettings(): Settings = PreferencesSettings(Preferences.userRoot().node("com/teldalor"))

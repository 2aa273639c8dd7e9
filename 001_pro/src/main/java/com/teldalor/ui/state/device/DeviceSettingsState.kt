package com.teldalor.ui.state.device

import com.teldalor.db.Device
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The saved devices as the screens show them; [refresh] reloads them from the database. */
class DeviceSettingsState(private val database: TeldaLorDatabase) {
    private val _devices = MutableStateFlow(emptyList<Device>())
    val devices: StateFlow<List<Device>> = _devices

    init {
        refresh()
    }

    fun refresh() {
        _devices.value = database.deviceQueries.queryAll().executeAsList()
    }
}

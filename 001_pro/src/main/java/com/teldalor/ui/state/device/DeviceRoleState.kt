/*
 * Holds the device role rows in a StateFlow, filled in init. Each refresh replaces the whole list,
 * and the query runs on the calling thread.
 */
package com.teldalor.ui.state.device

import com.teldalor.db.DeviceRole
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The device access roles; [refresh] reloads them from the database. */
class DeviceRoleState(private val database: TeldaLorDatabase) {
    private val _roles = MutableStateFlow(emptyList<DeviceRole>())
    val roles: StateFlow<List<DeviceRole>> = _roles

    init {
        refresh()
    }

    fun refresh() {
        _roles.value = database.deviceRoleQueries.selectAll().executeAsList()
    }
}

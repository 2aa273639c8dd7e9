/*
 * Holds the device permission rows in a StateFlow and replaces the whole list on each refresh. The
 * query runs on the calling thread, so construction and every refresh block until the rows are
 * read.
 */
package com.teldalor.ui.state.device

import com.teldalor.db.DevicePermission
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The device access permissions; [refresh] reloads them from the database. */
class DevicePermissionState(private val database: TeldaLorDatabase) {
    private val _permissions = MutableStateFlow(emptyList<DevicePermission>())
    val permissions: StateFlow<List<DevicePermission>> = _permissions

    init {
        refresh()
    }

    fun refresh() {
        _permissions.value = database.devicePermissionQueries.select().executeAsList()
    }
}

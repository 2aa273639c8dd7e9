/*
 * Holds the saved network drive rows in a StateFlow, loaded once in init. reloadPersisted swaps in
 * a fresh list and runs the query on the calling thread.
 */
package com.teldalor.ui.state.main

import com.teldalor.db.NetworkDrive
import com.teldalor.db.TeldaLorDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The saved network drives; [reloadPersisted] reloads them from the database. */
class NetworkState(private val database: TeldaLorDatabase) {
    private val _networks = MutableStateFlow(emptyList<NetworkDrive>())
    val networks: StateFlow<List<NetworkDrive>> = _networks

    init {
        reloadPersisted()
    }

    fun reloadPersisted() {
        _networks.value = database.networkDriveQueries.selectAll().executeAsList()
    }
}

package com.teldalor.ui.state.main

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The sync tasks as the screens show them; [reloadTasksFromStore] re-reads the store. */
class SyncState(private val store: SyncTaskStore) {
    private val _tasks = MutableStateFlow(emptyList<SyncTask>())
    val tasks: StateFlow<List<SyncTask>> = _tasks

    init {
        reloadTasksFromStore()
    }

    fun reloadTasksFromStore() {
        _tasks.value = store.loadTasks()
    }
}

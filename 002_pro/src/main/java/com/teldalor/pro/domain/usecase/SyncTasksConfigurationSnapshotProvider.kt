package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.SyncTasksConfigurationSnapshot
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTaskStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class SyncTasksConfigurationSnapshotProvider(
    private val store: SyncTaskStore,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    },
) : ConfigurationSnapshotProvider, KoinComponent {
    override val key: String = SyncSnapshotKey.SyncTasks.remoteKey

    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        // Run-time fields are zeroed so the snapshot holds only configuration, and equal task
        // setups encode to equal JSON.
        val tasks = store.loadTasks().map { task ->
            task.copy(
                lastSyncTime = 0L,
                nextRunTime = 0L,
                status = SyncRunStatus.Idle,
                message = "",
            )
        }
        json.encodeToJsonElement(
            SyncTasksConfigurationSnapshot.serializer(),
            SyncTasksConfigurationSnapshot(tasks = tasks),
        )
    }

    override suspend fun apply(value: JsonElement) {
        // Undecodable input returns here, before any stored task is deleted.
        val snapshot = runCatching {
            json.decodeFromJsonElement(SyncTasksConfigurationSnapshot.serializer(), value)
        }
            .getOrNull()
            ?: return

        withContext(Dispatchers.Default) {
            // This replaces rather than merges, so tasks absent from the snapshot are gone
            // afterwards.
            store.loadTasks().forEach { task ->
                store.deleteTask(task.id)
            }
            snapshot.tasks.forEach { task ->
                store.saveTask(
                    task.copy(
                        lastSyncTime = 0L,
                        nextRunTime = 0L,
                        status = SyncRunStatus.Idle,
                        message = "",
                    )
                )
            }
        }

        // A failure to resolve SyncState is swallowed, so the store changes stand without a
        // reload.
        runCatching { get<SyncState>() }
            .getOrNull()
            ?.reloadTasksFromStore()
    }
}

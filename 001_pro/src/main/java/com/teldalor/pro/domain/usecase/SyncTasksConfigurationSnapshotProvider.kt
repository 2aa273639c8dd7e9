/*
 * Exports the sync task list as a JSON settings snapshot and merges such a snapshot back into the
 * store. read encodes the stored tasks with their run state blanked. prepareRestore decodes first,
 * then returns a restore whose commit takes a store checkpoint before merging under exclusive
 * store access. rollback replays that checkpoint, and postCommit reloads tasks into SyncState when
 * Koin can supply one.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.SyncTasksConfigurationSnapshot
import com.teldalor.ui.state.main.SyncDeviceIdentity
import com.teldalor.ui.state.main.SyncRunStatus
import com.teldalor.ui.state.main.SyncState
import com.teldalor.ui.state.main.SyncTask
import com.teldalor.ui.state.main.SyncTaskStore
import com.teldalor.ui.state.main.mergeSyncTaskSnapshot
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class SyncTasksConfigurationSnapshotProvider(
    private val store: SyncTaskStore,
    private val json: Json = Json {
        /**
         * Extra fields in an incoming snapshot are skipped rather than failing the decode.
         */
        ignoreUnknownKeys = true
        /**
         * Null properties are omitted when encoding, and missing nullable ones decode as null.
         */
        explicitNulls = false
    },
    private val deviceIdentity: () -> SyncDeviceIdentity = SyncDeviceIdentity::current,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : ConfigurationSnapshotProvider, KoinComponent {
    override val key: String = "app.syncTasks.snapshot"

    // The store read and the encoding both run on the Default dispatcher.
    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        json.encodeToJsonElement(
            SyncTasksConfigurationSnapshot.serializer(),
            SyncTasksConfigurationSnapshot(
                tasks = store.loadTasks().map { task ->
                    // Local run state is reset so it is not carried over to other devices.
                    task.copy(
                        lastRunStartedAtEpochMs = 0L,
                        lastRunFinishedAtEpochMs = 0L,
                        lastRunStatus = SyncRunStatus.Idle,
                        lastRunMessage = "",
                    )
                },
            ),
        )
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        // Decoding happens before the restore is built, so a malformed snapshot throws here and
        // the store is untouched.
        val incoming = json.decodeFromJsonElement(SyncTasksConfigurationSnapshot.serializer(), value)
        // This stays null until commit runs, so a rollback before commit does nothing.
        var checkpoint: (() -> Unit)? = null
        // postCommit wraps the SyncState lookup in runCatching, so a failed lookup skips the
        // reload silently.
        return PreparedSettingsRestore(
            commit = {
                checkpoint = checkpointSyncTaskStore(store)
                store.withExclusiveAccess {
                    // The merge is stamped with this device's id and the current time.
                    val merged = mergeSyncTaskSnapshot(
                        current = store.loadTasks(),
                        incoming = incoming.tasks,
                        localDeviceId = deviceIdentity().id,
                        mergedAtEpochMs = now(),
                    )
                    // Deletions come first, and deleted ids are subtracted from the run-clearing
                    // set, so deleteRuns only touches tasks that remain.
                    merged.deletedTaskIds.forEach { taskId -> store.deleteTask(taskId) }
                    (merged.clearedRunTaskIds - merged.deletedTaskIds).forEach { taskId -> store.deleteRuns(taskId) }
                    merged.tasks.forEach { task -> store.saveTask(task) }
                }
            },
            rollback = { checkpoint?.invoke() },
            runInTransaction = { block -> store.withExclusiveAccess(block) },
            postCommit = {
                runCatching { get<SyncState>() }.getOrNull()?.reloadTasksFromStore()
            },
        )
    }
}

package com.teldalor.ui.state.main

import com.teldalor.pro.core.network.runtimeDeviceIdentity
import kotlinx.serialization.Serializable

enum class SyncRunStatus { Idle, Running, Succeeded, Failed }

/** A folder sync between this device and [peerDeviceId]; the lastRun fields are local run state. */
@Serializable
data class SyncTask(
    val id: String,
    val name: String,
    val peerDeviceId: String,
    val localPath: String,
    val remotePath: String,
    val enabled: Boolean = true,
    val updatedAtEpochMs: Long = 0L,
    val lastRunStartedAtEpochMs: Long = 0L,
    val lastRunFinishedAtEpochMs: Long = 0L,
    val lastRunStatus: SyncRunStatus = SyncRunStatus.Idle,
    val lastRunMessage: String = "",
)

/** Identifies this device to sync tasks. */
data class SyncDeviceIdentity(val id: String) {
    companion object {
        fun current(): SyncDeviceIdentity = SyncDeviceIdentity(runtimeDeviceIdentity().key)
    }
}

class SyncTaskMergeResult(
    val tasks: List<SyncTask>,
    val deletedTaskIds: Set<String>,
    val clearedRunTaskIds: Set<String>,
)

/**
 * Merges restored tasks over the local ones: the incoming list replaces the local one, except that
 * tasks whose peer is this device are dropped (a device cannot sync with itself). A task whose
 * definition is unchanged keeps its local run state; a new or changed task is stamped with
 * [mergedAtEpochMs] and, if it existed, loses its run history.
 */
fun mergeSyncTaskSnapshot(
    current: List<SyncTask>,
    incoming: List<SyncTask>,
    localDeviceId: String,
    mergedAtEpochMs: Long,
): SyncTaskMergeResult {
    val currentById = current.associateBy { it.id }
    val cleared = mutableSetOf<String>()
    val tasks = incoming.filter { it.peerDeviceId != localDeviceId }.distinctBy { it.id }.map { task ->
        val local = currentById[task.id]
        val definition = task.copy(
            updatedAtEpochMs = 0L,
            lastRunStartedAtEpochMs = 0L,
            lastRunFinishedAtEpochMs = 0L,
            lastRunStatus = SyncRunStatus.Idle,
            lastRunMessage = "",
        )
        when {
            local == null -> definition.copy(updatedAtEpochMs = mergedAtEpochMs)
            local.copy(
                updatedAtEpochMs = 0L,
                lastRunStartedAtEpochMs = 0L,
                lastRunFinishedAtEpochMs = 0L,
                lastRunStatus = SyncRunStatus.Idle,
                lastRunMessage = "",
            ) == definition -> local
            else -> definition.copy(updatedAtEpochMs = mergedAtEpochMs).also { cleared += it.id }
        }
    }
    val kept = tasks.map { it.id }.toSet()
    return SyncTaskMergeResult(tasks, currentById.keys - kept, cleared)
}

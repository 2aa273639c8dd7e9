/*
 * Serializable snapshot of sync tasks; version defaults to 1 and tasks to an empty list.
 */
package com.teldalor.pro.domain.model

import com.teldalor.ui.state.main.SyncTask
import kotlinx.serialization.Serializable

@Serializable
data class SyncTasksConfigurationSnapshot(
    val version: Int = 1,
    val tasks: List<SyncTask> = emptyList()
)

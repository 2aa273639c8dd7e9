package com.teldalor.ui.state.main

import com.russhwolf.settings.Settings
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

private const val TASKS_KEY = "sync.tasks"
private const val RUNS_KEY = "sync.taskRuns"

/** Persists sync tasks, and each task's run history, as JSON in the settings. */
class SyncTaskStore(private val settings: Settings) {
    private val lock = ReentrantLock()
    private val json = Json { ignoreUnknownKeys = true }
    private val runsSerializer = MapSerializer(String.serializer(), JsonArray.serializer())

    /** Runs [block] while no other thread uses the store; reentrant. */
    fun <T> withExclusiveAccess(block: () -> T): T = lock.withLock(block)

    /** Unreadable stored JSON reads as no tasks. */
    fun loadTasks(): List<SyncTask> = lock.withLock {
        runCatching { json.decodeFromString(ListSerializer(SyncTask.serializer()), settings.getString(TASKS_KEY, "[]")) }
            .getOrDefault(emptyList())
    }

    /** Inserts the task, or replaces the stored one with the same id. */
    fun saveTask(task: SyncTask) = lock.withLock {
        val tasks = loadTasks()
        val next = if (tasks.any { it.id == task.id }) tasks.map { if (it.id == task.id) task else it } else tasks + task
        settings.putString(TASKS_KEY, json.encodeToString(ListSerializer(SyncTask.serializer()), next))
    }

    fun deleteTask(taskId: String) = lock.withLock {
        val next = loadTasks().filterNot { it.id == taskId }
        settings.putString(TASKS_KEY, json.encodeToString(ListSerializer(SyncTask.serializer()), next))
        deleteRuns(taskId)
    }

    fun deleteRuns(taskId: String) = lock.withLock {
        val runs = runCatching { json.decodeFromString(runsSerializer, settings.getString(RUNS_KEY, "{}")) }
            .getOrDefault(emptyMap())
        if (taskId in runs) settings.putString(RUNS_KEY, json.encodeToString(runsSerializer, runs - taskId))
    }

    /** Captures the stored tasks and runs; the returned function puts them back as they were. */
    fun checkpoint(): () -> Unit = lock.withLock {
        val saved = listOf(TASKS_KEY, RUNS_KEY).associateWith(settings::getStringOrNull)
        return@withLock {
            lock.withLock { saved.forEach { (key, value) -> value?.let { settings.putString(key, it) } ?: settings.remove(key) } }
        }
    }
}

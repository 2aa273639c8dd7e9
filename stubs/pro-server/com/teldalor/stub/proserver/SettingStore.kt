// Stands in for the Pro API server (which no registry serves): the synchronised settings of each account, in memory.
package com.teldalor.stub.proserver

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Setting entries per account, target (a device key) and type. A target exists while it holds
 * entries; its name and type are those of the device that last saved to it. Times are epoch
 * milliseconds.
 */
internal class SettingStore {
    private class Entry(val value: JsonElement, val updatedAt: Long)

    private class Target(var name: String?, var type: String?) {
        /** [type, key] to the entry. */
        val entries = mutableMapOf<List<String>, Entry>()
    }

    /** account uuid to its targets by id, in the order they were first saved to. */
    private val accounts = mutableMapOf<String, MutableMap<String, Target>>()

    /** The entries of [type] on the target updated after [after]. */
    @Synchronized
    fun list(account: String, type: String, targetId: String, after: Long): Reply {
        val target = accounts[account]?.get(targetId)
        val list = buildJsonArray {
            target?.entries?.filter { (id, entry) -> id[0] == type && entry.updatedAt > after }?.forEach { (id, entry) ->
                add(buildJsonObject { put("key", id[1]); put("value", entry.value); put("updatedAt", entry.updatedAt) })
            }
        }
        return Reply("Settings loaded", buildJsonObject { put("list", list) })
    }

    /** Each item replaces the entry of its type, target and key; nothing is saved when one is refused. */
    @Synchronized
    fun save(account: String, body: JsonObject, device: Device): Reply {
        val items = (body["items"] as? JsonArray ?: throw badRequest("items is required")).map {
            val item = it as? JsonObject ?: throw badRequest("Each item must be a JSON object")
            Triple(item.required("targetId"), listOf(item.required("type"), item.required("key")), item["value"] ?: JsonNull)
        }
        val targets = accounts.getOrPut(account) { mutableMapOf() }
        val now = System.currentTimeMillis()
        for ((targetId, id, value) in items) {
            val target = targets.getOrPut(targetId) { Target(device.name, device.type) }
            target.name = device.name ?: target.name
            target.type = device.type ?: target.type
            target.entries[id] = Entry(value, now)
        }
        return Reply("Settings saved", buildJsonObject { put("saved", items.size) })
    }

    @Synchronized
    fun targets(account: String, page: Int, pageSize: Int): Reply {
        val own = accounts[account].orEmpty().entries.toList()
        val size = pageSize.coerceIn(1, 100)
        val list = buildJsonArray {
            own.drop((page.coerceAtLeast(1) - 1) * size).take(size).forEach { (id, target) ->
                add(buildJsonObject { put("targetId", id); put("deviceKey", id); put("name", target.name); put("subType", target.type) })
            }
        }
        return Reply("Targets loaded", buildJsonObject { put("list", list); put("total", own.size); put("page", page) })
    }

    /** Removes the target with every entry it holds. */
    @Synchronized
    fun deleteTarget(account: String, targetId: String): Reply {
        accounts[account]?.remove(targetId) ?: throw ApiError(HttpStatusCode.NotFound, "No setting target with this id")
        return Reply("The setting target has been deleted")
    }
}

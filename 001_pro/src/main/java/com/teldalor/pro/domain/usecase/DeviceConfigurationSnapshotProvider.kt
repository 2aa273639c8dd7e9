/*
 * Copies the device, connection and receive-share tables into one JSON snapshot and rebuilds those
 * tables from such a snapshot. read queries all three tables on the Default dispatcher, maps each
 * row to a snapshot item and encodes the resulting DeviceConfigurationSnapshot. prepareRestore
 * decodes the snapshot first and then returns lambdas without touching the database. Its commit
 * lambda wipes and refills the tables inside one transaction, and postCommit refreshes the device
 * settings state when Koin can supply it.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.DeviceConfigurationSnapshot
import com.teldalor.pro.domain.model.DeviceConnectionSnapshotItem
import com.teldalor.pro.domain.model.DeviceReceiveShareSnapshotItem
import com.teldalor.pro.domain.model.DeviceSnapshotItem
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.ui.state.device.DeviceSettingsState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

internal class DeviceConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json {
        /**
         * Unknown keys are skipped so that snapshots with extra fields still decode, and with
         * explicitNulls off, null fields are left out of the encoded JSON and a missing nullable
         * field decodes as null.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    }
) : ConfigurationSnapshotProvider, KoinComponent {

    override val key: String = "app.devices.snapshot"

    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        DeviceConfigurationSnapshot(
            devices = database.deviceQueries.queryAll()
                .executeAsListAwait()
                .map {
                    // Nullable columns are normalised here, so restoring writes these defaults
                    // back as real values. For example, a device stored with no port is restored
                    // with port 0 and a null host comes back as "".
                    DeviceSnapshotItem(
                        id = it.id,
                        name = it.name,
                        host = it.host.orEmpty(),
                        port = it.port ?: 0L,
                        type = it.type,
                        hasRemarks = it.hasRemarks ?: false
                    )
                },
            connections = database.deviceConnectQueries.queryAll()
                .executeAsListAwait()
                .map {
                    DeviceConnectionSnapshotItem(
                        id = it.id,
                        connectionType = it.connectionType,
                        firstConnection = it.firstConnection,
                        lastConnection = it.lastConnection,
                        category = it.category,
                        roleId = it.roleId
                    )
                },
            receiveShares = database.deviceReceiveShareQueries.selectAll()
                .executeAsListAwait()
                .map {
                    DeviceReceiveShareSnapshotItem(
                        id = it.id,
                        connectionType = it.connectionType,
                        path = it.path
                    )
                }
        ).let {
            // The explicit serializer encodes straight to a JsonElement tree rather than a string,
            // which matches the JsonElement return type.
            json.encodeToJsonElement(DeviceConfigurationSnapshot.serializer(), it)
        }
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        // Decoding happens eagerly, so malformed or mismatched JSON throws here, before any commit
        // lambda exists and before any row is deleted.
        val snapshot = json.decodeFromJsonElement<DeviceConfigurationSnapshot>(value)
        // Nothing is written until the caller invokes commit. postCommit is a separate step for
        // work that follows the write.
        return PreparedSettingsRestore(
            commit = {
                database.transaction {
                    // All existing rows are removed one by one through deleteById, share and
                    // connection rows before device rows. Because this runs inside
                    // database.transaction, an exception part-way rolls back both the deletes and
                    // the inserts.
                    database.deviceReceiveShareQueries.selectAll().executeAsList().forEach {
                        database.deviceReceiveShareQueries.deleteById(it.id)
                    }
                    database.deviceConnectQueries.queryAll().executeAsList().forEach {
                        database.deviceConnectQueries.deleteById(it.id)
                    }
                    database.deviceQueries.queryAll().executeAsList().forEach {
                        database.deviceQueries.deleteById(it.id)
                    }
                    snapshot.devices.forEach {
                        // insert takes no hasRemarks argument, so the flag is applied by a
                        // follow-up update on the same id.
                        database.deviceQueries.insert(it.id, it.name, it.host, it.port, it.type)
                        database.deviceQueries.updateHasRemarksById(
                            hasRemarks = it.hasRemarks,
                            id = it.id
                        )
                    }
                    snapshot.connections.forEach {
                        // insertWithTimes keeps the original first and last connection times from
                        // the snapshot instead of creating fresh ones.
                        database.deviceConnectQueries.insertWithTimes(
                            id = it.id,
                            connectionType = it.connectionType,
                            firstConnection = it.firstConnection,
                            lastConnection = it.lastConnection,
                            category = it.category,
                            roleId = it.roleId
                        )
                    }
                    snapshot.receiveShares.forEach {
                        database.deviceReceiveShareQueries.insert(
                            id = it.id,
                            connectionType = it.connectionType,
                            path = it.path
                        )
                    }
                }
            },
            // Runs the given block inside a database transaction
            runInTransaction = { block ->
                database.transaction {
                    block()
                }
            },
            postCommit = {
                // The settings state may not be registered; only a failed lookup is ignored
                runCatching {
                    // Only the lookup is wrapped in runCatching, so an exception thrown by refresh
                    // itself still propagates.
                    get<DeviceSettingsState>()
                }.getOrNull()?.refresh()
            }
        )
    }
}

/*
 * Backs up and restores the saved network drive rows as a JSON snapshot. read loads every row on
 * Dispatchers.Default, keeps password and extras exactly as stored, and lets the codec turn the
 * items into the serialized snapshot. prepareRestore decodes and checks the snapshot before any
 * write, then hands back callbacks that replace the table inside one transaction and afterwards
 * ask NetworkState, when Koin can supply one, to reload.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.NetworkConfigurationSnapshot
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class NetworkDrivesConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
    private val codec: NetworkConfigurationSnapshotCodec = NetworkConfigurationSnapshotCodec()
) : ConfigurationSnapshotProvider, KoinComponent {
    override val key: String = "app.networks.snapshot"

    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        // A row whose mapping throws is dropped without error, so the snapshot can list fewer
        // drives than the table holds.
        val networks = database.networkDriveQueries.selectAll().executeAsListAwait().mapNotNull { entity ->
            runCatching {
                EncryptedNetworkSnapshotItem(
                    name = entity.name,
                    protocol = entity.protocol,
                    host = entity.host,
                    username = entity.username,
                    encryptedPassword = entity.password,
                    pathSeparator = entity.pathSeparator,
                    pinned = entity.pinned != 0L,
                    encryptedExtras = entity.extras
                )
            }.getOrNull()
        }
        json.encodeToJsonElement(NetworkConfigurationSnapshot.serializer(), codec.encode(networks))
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        val snapshot = json.decodeFromJsonElement(NetworkConfigurationSnapshot.serializer(), value)
        // Restore is refused before anything is written if the codec loses entries: three snapshot
        // entries that decode to two throw IllegalArgumentException.
        val networks = codec.decode(snapshot).also { decoded -> require(decoded.size == snapshot.networks.size) { "网盘配置内容无法恢复" } }
        return PreparedSettingsRestore(
            commit = {
                database.transaction {
                    // Delete and inserts share one transaction, so a failing insert rolls back and
                    // the previous drives stay.
                    database.networkDriveQueries.deleteAll()
                    networks.forEach { network ->
                        database.networkDriveQueries.insert(
                            network.name, network.protocol, network.host, network.username,
                            network.encryptedPassword, network.pathSeparator,
                            if (network.pinned) 1L else 0L, network.encryptedExtras
                        )
                    }
                }
            },
            runInTransaction = { metadataBlock ->
                // Runs the given writes inside a database transaction.
                database.transaction { metadataBlock() }
            },
            postCommit = {
                runCatching { get<NetworkState>() }.getOrNull()?.reloadPersisted()
            }
        )
    }

    // Uses the interface's default apply unchanged.
    override suspend fun apply(value: JsonElement) = super.apply(value)
}

package com.teldalor.pro.domain.usecase

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.NetworkConfigurationSnapshot
import com.teldalor.ui.state.main.NetworkState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/** Syncs the stored network-drive profiles as a configuration snapshot. */
class NetworkDrivesConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json {
        /**
         * Unknown keys are ignored and null fields are omitted, so snapshots carrying fields this
         * class lacks still decode.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    },
    private val codec: NetworkConfigurationSnapshotCodec = NetworkConfigurationSnapshotCodec(),
) : ConfigurationSnapshotProvider, KoinComponent {
    override val key: String = "app.networks.snapshot"

    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        // A row whose item cannot be built is skipped instead of failing the whole read. Pinned is
        // true for any nonzero value, matching the 1 or 0 that apply writes.
        val networks = database.networkDriveQueries.selectAll().executeAsListAwait()
            .mapNotNull { runCatching { EncryptedNetworkSnapshotItem(
                name = it.name,
                protocol = it.protocol,
                host = it.host,
                username = it.username,
                password = it.password,
                pathSeparator = it.pathSeparator,
                pinned = it.pinned != 0L,
                extras = it.extras,
            ) }.getOrNull() }
        json.encodeToJsonElement(NetworkConfigurationSnapshot.serializer(), codec.encode(networks))
    }

    override suspend fun apply(value: JsonElement) {
        // A value that fails to decode is ignored, and the stored drives are left untouched.
        val snapshot = runCatching {
            json.decodeFromJsonElement(NetworkConfigurationSnapshot.serializer(), value)
        }.getOrNull() ?: return
        val networks = codec.decode(snapshot)
        withContext(Dispatchers.Default) {
            // Delete and reinsert run in one transaction, so a failing insert rolls back and the
            // previous drive list survives.
            database.transaction(noEnclosingTransaction = false) {
                database.networkDriveQueries.deleteAll()
                networks.forEach {
                    database.networkDriveQueries.insert(
                        it.name,
                        it.protocol,
                        it.host,
                        it.username,
                        it.encryptedPassword,
                        it.pathSeparator,
                        if (it.pinned) 1L else 0L,
                        it.encryptedExtras,
                    )
                }
            }
        }
        // The network state may not be registered; reload it only when present.
        runCatching { get<NetworkState>() }.getOrNull()?.reloadPersisted()
    }
}

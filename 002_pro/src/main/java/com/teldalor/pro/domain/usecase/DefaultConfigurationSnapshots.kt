/*
 * Builds, once per instance, the list of configuration snapshot providers and gives every provider
 * that takes a Json the same configured instance. The database and the sync task store are
 * injected lazily, and the other dependencies are fetched while the list is built, so nothing is
 * resolved until providers is first read.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.ui.state.main.SyncTaskStore
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Builds the default set of configuration snapshot providers.
 */
class DefaultConfigurationSnapshots(
    private val json: Json = Json {
        /**
         * Lets a snapshot that has fields this build does not know still decode.
         */
        ignoreUnknownKeys = true
        /**
         * Null properties are left out when encoding, and missing nullable fields decode as null.
         */
        explicitNulls = false
    }
) : KoinComponent {
    private val database: TeldaLorDatabase by inject()
    private val syncTaskStore: SyncTaskStore by inject()

    val providers: List<ConfigurationSnapshotProvider> by lazy {
        // Settings for the search history and the encryption key provider's argument are resolved
        // by type here, so a missing Koin definition throws on the first access to providers.
        listOf(
            BookmarksConfigurationSnapshotProvider(
                database = database,
                json = json
            ),
            FavoritesConfigurationSnapshotProvider(
                database = database,
                json = json
            ),
            EditorSearchHistoryConfigurationSnapshotProvider(
                settings = get(),
                json = json
            ),
            DeviceConfigurationSnapshotProvider(
                database = database,
                json = json
            ),
            RoleConfigurationSnapshotProvider(
                database = database,
                json = json
            ),
            NetworkDrivesConfigurationSnapshotProvider(
                database = database,
                json = json
            ),
            WebRtcRoomsConfigurationSnapshotProvider(
                database = database,
                json = json
            ),
            SyncTasksConfigurationSnapshotProvider(
                store = syncTaskStore,
                json = json
            ),
            DataEncryptionKeySnapshotProvider(get())
        )
    }
}

/**
 * Resolves T with no qualifier or parameters and turns any exception from the lookup into null.
 */
private inline fun <reified T : Any> KoinComponent.optionalKoin(): T? =
    runCatching { get<T>(qualifier = null, parameters = null) }.getOrNull()

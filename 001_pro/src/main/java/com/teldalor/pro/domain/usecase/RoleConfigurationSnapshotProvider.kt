/*
 * Captures the role, permission and role-permission link tables as one JSON element, and restores
 * them by replacing all three tables. read queries each table on Dispatchers.Default, maps rows to
 * snapshot items and encodes them together. prepareRestore decodes the input at once, so malformed
 * JSON fails before any write. It returns a deferred commit for the caller to run, plus a
 * transaction runner and a postCommit step that refreshes the UI states afterwards.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.domain.model.DevicePermissionSnapshotItem
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.RoleConfigurationSnapshot
import com.teldalor.pro.domain.model.RolePermissionLinkSnapshotItem
import com.teldalor.pro.domain.model.RoleSnapshotItem
import com.teldalor.ui.state.device.DevicePermissionState
import com.teldalor.ui.state.device.DeviceRoleState
import com.teldalor.utils.executeAsListAwait
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Exports roles, permissions and role-permission links as one logical snapshot.
 * Import uses `insertWithId`, keeping references between IDs stable.
 */
class RoleConfigurationSnapshotProvider(
    private val database: TeldaLorDatabase,
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) : ConfigurationSnapshotProvider, KoinComponent {
    override val key: String = "app.roles.snapshot"

    override suspend fun read(): JsonElement = withContext(Dispatchers.Default) {
        val roles = database.deviceRoleQueries.selectAll().executeAsListAwait()
            .map { RoleSnapshotItem(it.id, it.name, it.comment, it.sortOrder) }
        val permissions = database.devicePermissionQueries.select().executeAsListAwait()
            .map {
                DevicePermissionSnapshotItem(
                    it.id,
                    it.path,
                    it.useAll,
                    it.read,
                    it.write,
                    it.remove,
                    it.rename,
                    it.sortOrder,
                    it.comment
                )
            }
        val links = database.deviceRoleDevicePermissionQueries.queryAll().executeAsListAwait()
            .map { RolePermissionLinkSnapshotItem(it.deviceRoleId, it.devicePermissionId) }
        // The three queries run one after another with no shared transaction here. Their results
        // are then encoded as a single RoleConfigurationSnapshot object.
        json.encodeToJsonElement(RoleConfigurationSnapshot.serializer(), RoleConfigurationSnapshot(roles = roles, permissions = permissions, rolePermissions = links))
    }

    override suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore {
        val snapshot = json.decodeFromJsonElement(RoleConfigurationSnapshot.serializer(), value)
        // A snapshot with all three lists empty gives a no-op commit, so restoring it keeps the
        // existing roles and permissions instead of clearing them.
        if (snapshot.roles.isEmpty() && snapshot.permissions.isEmpty() && snapshot.rolePermissions.isEmpty()) return PreparedSettingsRestore({})
        return PreparedSettingsRestore(
            commit = {
                database.transaction {
                    // Link rows are deleted before the role and permission rows their IDs point
                    // to. The inserts below run in the opposite order: roles and permissions
                    // first, links last.
                    database.deviceRoleDevicePermissionQueries.deleteAll()
                    database.deviceRoleQueries.deleteAll()
                    database.devicePermissionQueries.deleteAll()
                    // insertWithId keeps each snapshot ID, so the deviceRoleId and
                    // devicePermissionId values in the restored links still match the reinserted
                    // rows.
                    snapshot.roles.forEach { database.deviceRoleQueries.insertWithId(it.id, it.name, it.comment, it.sortOrder) }
                    snapshot.permissions.forEach { database.devicePermissionQueries.insertWithId(it.id, it.path, it.useAll, it.read, it.write, it.remove, it.rename, it.sortOrder, it.comment) }
                    snapshot.rolePermissions.forEach { database.deviceRoleDevicePermissionQueries.insert(it.deviceRoleId, it.devicePermissionId) }
                }
            },
            runInTransaction = { block -> database.transaction { block() } },
            postCommit = {
                // States may not be registered; refresh only those that resolve
                runCatching { get<DeviceRoleState>() }.getOrNull()?.refresh()
                runCatching { get<DevicePermissionState>() }.getOrNull()?.refresh()
            },
        )
    }
}

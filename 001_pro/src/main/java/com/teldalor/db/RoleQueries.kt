/*
 * Maps device roles, permissions and the join table that links them. Roles and permissions are
 * inserted with explicit ids, so join rows written with those ids line up with them. The schema
 * declares no foreign keys, so nothing here checks that a join row points at an existing role or
 * permission. Every class offers full reads, inserts and deleteAll only.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver

/**
 * sortOrder defaults to 0 in the schema; comment is the only nullable column.
 */
data class DeviceRole(val id: Long, val name: String, val comment: String?, val sortOrder: Long)

data class DevicePermission(
    val id: Long,
    val path: String,
    val useAll: Boolean,
    val read: Boolean,
    val write: Boolean,
    val remove: Boolean,
    val rename: Boolean,
    val sortOrder: Long,
    val comment: String?,
)

/**
 * One row per role and permission pair; the pair is the primary key.
 */
data class DeviceRoleDevicePermission(val deviceRoleId: Long, val devicePermissionId: Long)

class DeviceRoleQueries(driver: SqlDriver) : TableQueries(driver, "deviceRole") {
    fun selectAll(): Query<DeviceRole> = select("SELECT id, name, comment, sortOrder FROM deviceRole ORDER BY sortOrder, id") {
        DeviceRole(it.getLong(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3)!!)
    }

    /**
     * Plain INSERT, so an id that already exists violates the primary key and the driver throws.
     */
    fun insertWithId(id: Long, name: String, comment: String?, sortOrder: Long) =
        write("INSERT INTO deviceRole (id, name, comment, sortOrder) VALUES (?, ?, ?, ?)", id, name, comment, sortOrder)

    fun deleteAll() = write("DELETE FROM deviceRole")
}

class DevicePermissionQueries(driver: SqlDriver) : TableQueries(driver, "devicePermission") {
    /**
     * This public select() takes no arguments, so it does not clash with the protected select(sql,
     * mapper) it calls.
     */
    fun select(): Query<DevicePermission> =
        select("SELECT id, path, useAll, read, write, remove, rename, sortOrder, comment FROM devicePermission ORDER BY sortOrder, id") {
            DevicePermission(
                it.getLong(0)!!, it.getString(1)!!, it.getBoolean(2)!!, it.getBoolean(3)!!, it.getBoolean(4)!!,
                it.getBoolean(5)!!, it.getBoolean(6)!!, it.getLong(7)!!, it.getString(8),
            )
        }

    fun insertWithId(
        id: Long,
        path: String,
        useAll: Boolean,
        read: Boolean,
        write: Boolean,
        remove: Boolean,
        rename: Boolean,
        sortOrder: Long,
        comment: String?,
    ) = write(
        "INSERT INTO devicePermission (id, path, useAll, read, write, remove, rename, sortOrder, comment) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
        id, path, useAll, read, write, remove, rename, sortOrder, comment,
    )

    fun deleteAll() = write("DELETE FROM devicePermission")
}

class DeviceRoleDevicePermissionQueries(driver: SqlDriver) : TableQueries(driver, "deviceRoleDevicePermission") {
    fun queryAll(): Query<DeviceRoleDevicePermission> =
        select("SELECT deviceRoleId, devicePermissionId FROM deviceRoleDevicePermission") {
            DeviceRoleDevicePermission(it.getLong(0)!!, it.getLong(1)!!)
        }

    /**
     * INSERT OR IGNORE makes linking an existing pair a no-op instead of a primary key error.
     */
    fun insert(deviceRoleId: Long, devicePermissionId: Long) = write(
        "INSERT OR IGNORE INTO deviceRoleDevicePermission (deviceRoleId, devicePermissionId) VALUES (?, ?)",
        deviceRoleId, devicePermissionId,
    )

    fun deleteAll() = write("DELETE FROM deviceRoleDevicePermission")
}

/*
 * Maps the device, deviceConnect and deviceReceiveShare tables to data classes and back, using the
 * select and write helpers of TableQueries. Each read returns a live Query whose mapper reads
 * columns by position, so the column order in its SELECT must match the order of the constructor
 * arguments. Each write binds its arguments in order and then notifies listeners of the one table
 * it touched. Enum columns are stored by constant name and read back with valueOf.
 */
package com.teldalor.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver
import com.teldalor.data.main.device.DeviceCategory
import com.teldalor.data.main.device.DeviceConnectType

/**
 * hasRemarks is nullable and insert leaves it out, so it stays NULL until updateHasRemarksById
 * sets it.
 */
data class Device(
    val id: String,
    val name: String,
    val host: String?,
    val port: Long?,
    val type: String,
    val hasRemarks: Boolean?,
)

/**
 * Every column here is NOT NULL in the schema; roleId takes -1 when an insert leaves it out.
 */
data class DeviceConnect(
    val id: String,
    val connectionType: DeviceConnectType,
    val firstConnection: Long,
    val lastConnection: Long,
    val category: DeviceCategory,
    val roleId: Long,
)

data class DeviceReceiveShare(val id: String, val connectionType: DeviceConnectType, val path: String)

class DeviceQueries(driver: SqlDriver) : TableQueries(driver, "device") {
    fun queryAll(): Query<Device> = select("SELECT id, name, host, port, type, hasRemarks FROM device") {
        // A NULL in id, name or type makes the !! throw while the row is being mapped; host, port
        // and hasRemarks may come back null.
        Device(it.getString(0)!!, it.getString(1)!!, it.getString(2), it.getLong(3), it.getString(4)!!, it.getBoolean(5))
    }

    /**
     * INSERT OR REPLACE deletes any row with the same id and inserts a new one, so hasRemarks,
     * which is not in the column list, goes back to NULL on every re-insert.
     */
    fun insert(id: String, name: String, host: String?, port: Long?, type: String) =
        write("INSERT OR REPLACE INTO device (id, name, host, port, type) VALUES (?, ?, ?, ?, ?)", id, name, host, port, type)

    fun updateHasRemarksById(hasRemarks: Boolean?, id: String) =
        write("UPDATE device SET hasRemarks = ? WHERE id = ?", hasRemarks, id)

    fun deleteById(id: String) = write("DELETE FROM device WHERE id = ?", id)
}

class DeviceConnectQueries(driver: SqlDriver) : TableQueries(driver, "deviceConnect") {
    fun queryAll(): Query<DeviceConnect> =
        select("SELECT id, connectionType, firstConnection, lastConnection, category, roleId FROM deviceConnect") {
            DeviceConnect(
                it.getString(0)!!,
                DeviceConnectType.valueOf(it.getString(1)!!),
                it.getLong(2)!!,
                it.getLong(3)!!,
                DeviceCategory.valueOf(it.getString(4)!!),
                it.getLong(5)!!,
            )
        }

    /**
     * The row is replaced as a whole by id, so firstConnection is overwritten too; pass the stored
     * value to keep it.
     */
    fun insertWithTimes(
        id: String,
        connectionType: DeviceConnectType,
        firstConnection: Long,
        lastConnection: Long,
        category: DeviceCategory,
        roleId: Long,
    ) = write(
        "INSERT OR REPLACE INTO deviceConnect (id, connectionType, firstConnection, lastConnection, category, roleId) VALUES (?, ?, ?, ?, ?, ?)",
        id, connectionType, firstConnection, lastConnection, category, roleId,
    )

    fun deleteById(id: String) = write("DELETE FROM deviceConnect WHERE id = ?", id)
}

/**
 * deviceReceiveShare has no primary key, so insert can add duplicate rows and deleteById removes
 * every row with that id.
 */
class DeviceReceiveShareQueries(driver: SqlDriver) : TableQueries(driver, "deviceReceiveShare") {
    fun selectAll(): Query<DeviceReceiveShare> = select("SELECT id, connectionType, path FROM deviceReceiveShare") {
        DeviceReceiveShare(it.getString(0)!!, DeviceConnectType.valueOf(it.getString(1)!!), it.getString(2)!!)
    }

    fun insert(id: String, connectionType: DeviceConnectType, path: String) =
        write("INSERT INTO deviceReceiveShare (id, connectionType, path) VALUES (?, ?, ?)", id, connectionType, path)

    fun deleteById(id: String) = write("DELETE FROM deviceReceiveShare WHERE id = ?", id)
}

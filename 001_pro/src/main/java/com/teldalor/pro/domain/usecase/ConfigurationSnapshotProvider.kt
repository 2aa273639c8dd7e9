/*
 * Describes a configuration item that can be read as JSON and restored from it. The apply method
 * restores a single item on its own: it prepares the restore, commits it on the default dispatcher
 * under credential access, and then calls the restore's refresh.
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.commitSettingsRestore
import com.teldalor.utils.DataEncryptionKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement

interface ConfigurationSnapshotProvider {

    val key: String

    suspend fun read(): JsonElement

    /** 验证取值并构造恢复动作；默认实现不支持恢复。 */
    suspend fun prepareRestore(value: JsonElement): PreparedSettingsRestore = error("此配置类型未实现完整恢复")

    /** 单项入口，不提供跨配置原子性；无法解析的值会被忽略。 */
    suspend fun apply(value: JsonElement) {
        // A value that fails to parse leaves the settings unchanged. Other exceptions still
        // propagate, including the default prepareRestore error.
        val prepared = try {
            prepareRestore(value)
        } catch (_: SerializationException) {
            return
        }
        withContext(Dispatchers.Default) {
            DataEncryptionKey.withCredentialAccess {
                commitSettingsRestore(listOf(prepared))
            }
        }
        prepared.refresh()
    }
}

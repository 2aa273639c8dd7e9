package com.teldalor.pro.domain.usecase

import com.teldalor.pro.domain.model.NetworkConfigurationSnapshot
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** One network drive as synced; password and extras stay encrypted with the data key. */
@Serializable
data class EncryptedNetworkSnapshotItem(
    val name: String,
    val protocol: String,
    val host: String,
    val username: String? = null,
    val encryptedPassword: String? = null,
    val pathSeparator: String = "/",
    val pinned: Boolean = false,
    val encryptedExtras: String? = null,
) {
    init {
        require(name.isNotBlank() && protocol.isNotBlank()) { "网盘配置缺少名称或协议" }
    }
}

/** Converts network drives to and from their snapshot; [decode] drops items that don't decode. */
class NetworkConfigurationSnapshotCodec(
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
    fun encode(networks: List<EncryptedNetworkSnapshotItem>): NetworkConfigurationSnapshot = NetworkConfigurationSnapshot(
        networks = networks.map { json.encodeToJsonElement(EncryptedNetworkSnapshotItem.serializer(), it).jsonObject },
    )

    fun decode(snapshot: NetworkConfigurationSnapshot): List<EncryptedNetworkSnapshotItem> = snapshot.networks.mapNotNull {
        runCatching { json.decodeFromJsonElement(EncryptedNetworkSnapshotItem.serializer(), it) }.getOrNull()
    }
}

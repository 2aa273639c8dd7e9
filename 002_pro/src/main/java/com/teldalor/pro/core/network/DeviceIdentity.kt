package com.teldalor.pro.core.network

import com.teldalor.createSettings
import java.net.InetAddress
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private const val DeviceKeySetting = "pro.device.key"

/** Setting that holds a [ProApiHeaderOverride] as JSON while another target's identity is used. */
const val ProApiHeaderOverrideSetting = "pro.api.headerOverride"

/** How this installation names itself to the Pro API. */
data class DeviceIdentity(
    val key: String,
    val type: String,
    val name: String,
)

/** Device headers that replace this installation's own while the user works as another target. */
@Serializable
data class ProApiHeaderOverride(
    val deviceKey: String,
    val deviceType: String? = null,
    val deviceName: String? = null,
)

/** Blank or unreadable text, or a blank device key, gives null. */
fun decodeProApiHeaderOverride(value: String): ProApiHeaderOverride? =
    value.takeIf(String::isNotBlank)
        ?.let { runCatching { Json.decodeFromString(ProApiHeaderOverride.serializer(), it) }.getOrNull() }
        ?.takeIf { it.deviceKey.isNotBlank() }

/** The key is created once per installation and kept in the settings. */
@OptIn(ExperimentalUuidApi::class)
fun runtimeDeviceIdentity(): DeviceIdentity {
    val settings = createSettings()
    val key = settings.getString(DeviceKeySetting, "").ifBlank {
        Uuid.random().toString().also { settings.putString(DeviceKeySetting, it) }
    }
    val name = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        ?.takeIf(String::isNotBlank)
        ?: System.getProperty("os.name").orEmpty()
    return DeviceIdentity(key = key, type = "desktop", name = name)
}

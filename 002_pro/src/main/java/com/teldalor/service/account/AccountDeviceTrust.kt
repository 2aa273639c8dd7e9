package com.teldalor.service.account

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A login device of the signed-in account, which this device trusts. */
data class AccountDeviceTrustedIdentity(
    val deviceKey: String,
    val deviceName: String = "",
    val deviceType: String = "",
)

/** The devices this device currently trusts because they share its account. */
class AccountDeviceTrustRegistry {
    private val _devices = MutableStateFlow(emptyList<AccountDeviceTrustedIdentity>())
    val devices: StateFlow<List<AccountDeviceTrustedIdentity>> = _devices

    fun replace(devices: List<AccountDeviceTrustedIdentity>) {
        _devices.value = devices.distinctBy { it.deviceKey }
    }

    fun clear() {
        _devices.value = emptyList()
    }
}

/** Whether devices of the same account are trusted automatically; once off, the next refresh clears the trust. */
class AccountDeviceAutomation(enabled: Boolean = true) {
    @Volatile
    var enabled: Boolean = enabled
}

interface AccountDeviceTrustRefreshTrigger {
    /** True when the trusted devices were refreshed, false when that failed, null when skipped. */
    suspend fun refreshIfNeeded(force: Boolean): Boolean?
}

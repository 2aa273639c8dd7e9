/*
 * Exposes runtimeDeviceIdentity as a singleton () -> DeviceIdentity function object that is called
 * through invoke().
 */
package com.teldalor.pro.domain.usecase

import com.teldalor.pro.core.network.DeviceIdentity
import com.teldalor.pro.core.network.runtimeDeviceIdentity

internal object RuntimeDeviceIdentityFunction : () -> DeviceIdentity {
    override fun invoke(): DeviceIdentity = runtimeDeviceIdentity()
}

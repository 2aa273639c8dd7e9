package com.teldalor.data.main.device

/** How a device is reached: on the local network or through a WebRTC room. */
enum class DeviceConnectType { Lan, WebRtc }

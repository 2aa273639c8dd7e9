package com.teldalor.data.main.device

/** What kind of device a saved connection points at. */
enum class DeviceCategory { Phone, Tablet, Computer, Other }

package com.teldalor.pro.core.network

import com.teldalor.createSettings

/**
 * Where the Pro API lives. The system property `pro.api.baseUrl` wins over the environment
 * variable `PRO_API_BASE_URL`, which wins over the stored setting of the same key as the property.
 */
class GatewayConfig(
    baseUrl: String = defaultBaseUrl(),
) {
    val baseUrl: String = baseUrl.trim().trimEnd('/')

    companion object {
        const val BaseUrlSetting = "pro.api.baseUrl"
        const val DefaultBaseUrl = "http://127.0.0.1:8787"

        fun defaultBaseUrl(): String =
            System.getProperty(BaseUrlSetting)?.takeIf(String::isNotBlank)
                ?: System.getenv("PRO_API_BASE_URL")?.takeIf(String::isNotBlank)
                ?: createSettings().getString(BaseUrlSetting, "").takeIf(String::isNotBlank)
                ?: DefaultBaseUrl
    }
}

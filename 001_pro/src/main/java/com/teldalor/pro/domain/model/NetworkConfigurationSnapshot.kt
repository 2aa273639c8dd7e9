package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Network drives, one JSON object each; credentials inside stay encrypted with the data key. */
@Serializable
data class NetworkConfigurationSnapshot(
    val version: Int = 1,
    val networks: List<JsonObject> = emptyList(),
)

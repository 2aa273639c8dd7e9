/*
 * Holds one page of plugin cards and the reported total.
 */
package com.teldalor.pro.data.remote

import com.teldalor.pro.domain.model.PluginCardUi

internal data class PluginPagePayload(
    val items: List<PluginCardUi>,
    val total: Int,
)

/*
 * Pairs a list of WebRtcConfig entries with a Long total that is held apart from the list's own
 * size.
 */
package com.teldalor.pro.domain.model

data class WebRtcConfigPage(
    val list: List<WebRtcConfig>,
    val total: Long
)

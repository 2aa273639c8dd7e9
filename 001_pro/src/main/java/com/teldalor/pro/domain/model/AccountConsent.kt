package com.teldalor.pro.domain.model

import kotlinx.serialization.Serializable

/**
 * Version, adult, public-profile and client fields have defaults; accepted, crossBorderAccepted
 * and locale must always be given.
 */
@Serializable
data class AccountConsent(
    val agreementVersion: String = "1.1",
    val privacyVersion: String = "1.1",
    val crossBorderVersion: String = "1.1",
    val accepted: Boolean,
    val crossBorderAccepted: Boolean,
    val adultConfirmed: Boolean = false,
    val publicProfileAccepted: Boolean = false,
    val locale: String,
    val client: String = "teldalor",
)

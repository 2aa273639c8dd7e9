/*
 * Defines a serializable account consent record and a helper that picks the locale tag to store in
 * it, based on the app's current language.
 */
@file:JvmName("AccountConsentKt")

package com.teldalor.pro.domain.model

import com.teldalor.localization.ResolvedAppLanguage
import io.github.skeptick.libres.strings.getCurrentLanguageCode
import kotlinx.serialization.Serializable

/**
 * Callers must supply accepted, crossBorderAccepted and locale; the version strings default to
 * "1.1", and the adult and public-profile flags default to false.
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

/**
 * Returns "zh-CN" only when the current language is Simplified Chinese; any other language yields
 * "en-US".
 */
fun accountConsentLocale(): String =
    if (getCurrentLanguageCode() == ResolvedAppLanguage.SimplifiedChinese.libresLanguageCode) "zh-CN" else "en-US"

@file:JvmName("AccountConsentKt")

package com.teldalor.pro.domain.model

import com.teldalor.localization.ResolvedAppLanguage
import io.github.skeptick.libres.strings.getCurrentLanguageCode

/**
 * Only Simplified Chinese maps to "zh-CN"; every other current language yields "en-US".
 */
fun accountConsentLocale(): String =
    if (getCurrentLanguageCode() == ResolvedAppLanguage.SimplifiedChinese.libresLanguageCode) "zh-CN" else "en-US"

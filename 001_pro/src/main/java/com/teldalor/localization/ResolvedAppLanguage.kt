package com.teldalor.localization

/** The languages the app resolves to, with the code libres uses for each. */
enum class ResolvedAppLanguage(val libresLanguageCode: String) {
    English("en"),
    SimplifiedChinese("zh"),
}

package com.teldalor.pro.presentation.screen.feedback

/** The version sent with a ticket: the jar's implementation version, else the module's. */
internal fun feedbackAppVersion(): String =
    FeedbackTicketDetailViewModel::class.java.`package`?.implementationVersion ?: "1.0.0"

/** The platform sent with a ticket, from the running OS. */
internal fun feedbackPlatform(): String {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return when {
        "win" in os -> "windows"
        "mac" in os -> "macos"
        else -> "linux"
    }
}

package com.teldalor.pro.domain.model

/** File extensions a feedback attachment may have, lowercase and without the dot. */
val SUPPORTED_FEEDBACK_ATTACHMENT_EXTENSIONS: Set<String> = setOf(
    "png", "jpg", "jpeg", "gif", "webp", "txt", "log", "json", "pdf", "zip",
)

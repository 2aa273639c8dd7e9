package com.teldalor.pro.domain.model

/** Kind of a feedback case; [wireValue] is what the server reads and sends. */
enum class FeedbackType(val wireValue: String) {
    Bug("bug"),
    Suggestion("suggestion"),
    Other("other"),
}

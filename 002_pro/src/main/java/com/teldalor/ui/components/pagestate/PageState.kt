package com.teldalor.ui.components.pagestate

/** Kind of failure a page shows in place of its content. */
enum class PageErrorType {
    General,
}

/** A failure that replaces a page's content; message is shown when present. */
data class PageErrorState(
    val type: PageErrorType,
    val message: String? = null,
)

/** What a page shows as a whole: a loading view, an error in place of the content, or the content. */
sealed interface PageViewState {
    data object Loading : PageViewState

    data class Error(val error: PageErrorState) : PageViewState

    data object Content : PageViewState
}

/** State of a reload that runs while the content stays on screen. */
sealed interface PageRefreshState {
    data object Idle : PageRefreshState

    data object Refreshing : PageRefreshState

    data class Error(val message: String?) : PageRefreshState
}

/** Loading wins over an error; with neither, the content shows. */
fun resolvePageViewState(
    isLoading: Boolean,
    pageErrorState: PageErrorState?,
): PageViewState = when {
    isLoading -> PageViewState.Loading
    pageErrorState != null -> PageViewState.Error(pageErrorState)
    else -> PageViewState.Content
}

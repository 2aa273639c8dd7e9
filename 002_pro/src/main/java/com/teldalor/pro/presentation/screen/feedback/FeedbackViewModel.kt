/*
 * Holds the feedback form's state and sends a ticket from it. The composables read `state` and
 * call the change methods, each of which replaces the state through `update`. `submit` sends the
 * draft first and uploads attachments only when it has an id back and a token. The signed-in flag
 * is read from `token` at construction, on each session emission, and on `reset`. After a
 * successful send the form goes back to its defaults but keeps the loaded categories.
 */
package com.teldalor.pro.presentation.screen.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.domain.model.FeedbackCategory
import com.teldalor.pro.domain.model.FeedbackDraft
import com.teldalor.pro.domain.model.FeedbackType
import com.teldalor.pro.domain.model.FeedbackUpload
import com.teldalor.pro.domain.repository.FeedbackRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import strings.AppStrings

/** submittedUuid is set once the ticket is accepted; attachments go up only with a signed-in session. */
data class FeedbackFormUiState(
    val type: FeedbackType = FeedbackType.entries.first(),
    val categories: List<FeedbackCategory> = emptyList(),
    val category: String? = null,
    val content: String = "",
    val contact: String = "",
    val attachments: List<FeedbackUpload> = emptyList(),
    val isSignedIn: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val submittedUuid: String? = null,
)

/** The form of a new ticket. Submitting works signed out too, without attachments. */
class FeedbackViewModel(
    private val repository: FeedbackRepository,
    private val token: () -> String? = SessionManager::currentToken,
) : ViewModel() {
    /**
     * The signed-in flag is read here once and then kept current by the session collector in init.
     */
    private val _state = MutableStateFlow(FeedbackFormUiState(isSignedIn = !token().isNullOrBlank()))
    val state: StateFlow<FeedbackFormUiState> = _state.asStateFlow()

    init {
        // The form follows the session, so signing in elsewhere shows the signed-in form on return.
        viewModelScope.launch {
            // The emitted session value is not used; `token()` is read again, so the flag always
            // matches what `submit` will send.
            SessionManager.session.collect { _state.update { it.copy(isSignedIn = !token().isNullOrBlank()) } }
        }
        viewModelScope.launch {
            // Categories are optional: without them the ticket goes out with no category.
            (repository.categories() as? ApiResult.Success)?.let { result ->
                _state.update { it.copy(categories = result.data) }
            }
        }
    }

    /**
     * A new type keeps the chosen category, even if that category came from the other type's list.
     */
    fun onTypeChange(type: FeedbackType) = _state.update { it.copy(type = type) }

    /** Choosing the selected category again clears it. */
    fun onCategoryChange(key: String) =
        _state.update { state -> state.copy(category = key.takeUnless { key == state.category }) }

    /**
     * Typing clears the error, including the content-required message that `submit` sets.
     */
    fun onContentChange(value: String) =
        _state.update { it.copy(content = value, errorMessage = null) }

    fun onContactChange(value: String) = _state.update { it.copy(contact = value) }

    fun addAttachment(upload: FeedbackUpload) =
        _state.update { it.copy(attachments = it.attachments + upload, errorMessage = null) }

    /**
     * An index outside the list matches no element and leaves the attachments unchanged.
     */
    fun removeAttachment(index: Int) =
        _state.update { it.copy(attachments = it.attachments.filterIndexed { i, _ -> i != index }) }

    fun reportError(message: String) = _state.update { it.copy(errorMessage = message) }

    /**
     * Blank content is rejected before anything is sent. For example, "  " sets the required
     * message and leaves `isSubmitting` false.
     */
    fun submit() {
        val current = _state.value
        // Stops a second send while one is running. This works because the flag is set below,
        // before the coroutine starts.
        if (current.isSubmitting) return
        if (current.content.isBlank()) {
            _state.update { it.copy(errorMessage = AppStrings.ui_feedback_content_required) }
            return
        }
        // This is set synchronously, so a double tap in the same frame sees `isSubmitting` and
        // returns.
        _state.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // The token is read once and used for both the send and the uploads, so a sign-out
            // partway through does not split them.
            val accessToken = token()
            val draft = FeedbackDraft(
                content = current.content,
                type = current.type,
                category = current.category,
                contact = current.contact,
                appVersion = feedbackAppVersion(),
                platform = feedbackPlatform(),
            )
            // `result.data` is the id that the uploads are attached to and that ends up as
            // `submittedUuid`.
            when (val result = repository.submit(draft, accessToken)) {
                is ApiResult.Success -> {
                    // The ticket stands even when an attachment fails; the first failure is shown.
                    val failure = if (accessToken.isNullOrBlank()) {
                        // When signed out, the attachments are dropped without being sent and no
                        // error is shown.
                        null
                    } else {
                        // `map` runs every upload in order, even after one fails. Only then is the
                        // first failure picked, so with three uploads where the second and third
                        // fail, the second's message is shown.
                        current.attachments
                            .map { upload -> repository.upload(result.data, upload, accessToken) {} }
                            .firstNotNullOfOrNull { it as? ApiResult.Failure }
                    }
                    // Building a new state clears the type, category, content, contact,
                    // attachments and `isSubmitting`. Only the categories and the signed-in flag
                    // are carried over.
                    _state.update {
                        FeedbackFormUiState(
                            categories = it.categories,
                            isSignedIn = it.isSignedIn,
                            errorMessage = failure?.message,
                            submittedUuid = result.data,
                        )
                    }
                }

                is ApiResult.Failure -> _state.update { it.copy(isSubmitting = false, errorMessage = result.message) }
            }
        }
    }

    /** Starts a new ticket after one was submitted. */
    fun reset() = _state.update {
        // The token is read again here, so a sign-in or sign-out during the previous ticket is
        // reflected in the new form.
        FeedbackFormUiState(categories = it.categories, isSignedIn = !token().isNullOrBlank())
    }
}

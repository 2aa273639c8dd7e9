package com.teldalor.pro.presentation.screen.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.domain.model.FeedbackTransferProgress
import com.teldalor.pro.domain.model.FeedbackUpdate
import com.teldalor.pro.domain.model.FeedbackUpload
import com.teldalor.pro.domain.repository.FeedbackRepository
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import strings.AppStrings

/**
 * One ticket's detail; an unread ticket is marked read once loaded. Only one operation or
 * attachment transfer runs at a time; calls made while one runs are dropped.
 */
class FeedbackTicketDetailViewModel(
    uuid: String,
    private val repository: FeedbackRepository,
    private var unread: Boolean = true,
    private val token: () -> String? = SessionManager::currentToken,
) : ViewModel() {
    internal val _state = MutableStateFlow(FeedbackTicketDetailUiState(uuid = uuid))
    val state: StateFlow<FeedbackTicketDetailUiState> = _state.asStateFlow()
    internal val _effect = MutableSharedFlow<FeedbackDetailEffect>(extraBufferCapacity = 1)
    val effect: SharedFlow<FeedbackDetailEffect> = _effect
    internal var operationJob: Job? = null
    internal var attachmentTransferJob: Job? = null
    private var loadJob: Job? = null

    /** Without force, a loaded or loading ticket is kept; retainedMessage stays shown over the reload. */
    fun load(force: Boolean = false, retainedMessage: String? = null) {
        val current = _state.value
        if (!force && (current.ticket != null || current.isLoading)) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null, message = retainedMessage) }
            when (val result = withToken { repository.detail(current.uuid, it) }) {
                is ApiResult.Success -> {
                    _state.update {
                        it.copy(ticket = result.data, editContent = result.data.content.orEmpty(), isLoading = false)
                    }
                    if (unread) markRead()
                }

                is ApiResult.Failure -> _state.update {
                    if (it.ticket == null) {
                        it.copy(errorMessage = result.message, isLoading = false)
                    } else {
                        it.copy(message = retainedMessage ?: result.message, isLoading = false)
                    }
                }
            }
        }
    }

    fun onEditContentChange(value: String) = _state.update { it.copy(editContent = value) }

    fun onSupplementContentChange(value: String) =
        _state.update { it.copy(supplementContent = value.take(MaxFeedbackSupplementLength)) }

    fun onWithdrawalReasonChange(value: String) =
        _state.update { it.copy(withdrawalReason = value.take(MaxFeedbackWithdrawalReasonLength)) }

    fun dismissMessage() = _state.update { it.copy(message = null) }

    fun reportMessage(message: String) = _state.update { it.copy(message = message) }

    fun update() = runOperation(FeedbackDetailOperation.Update) { current ->
        val ticket = current.ticket
        when {
            ticket == null -> ApiResult.Failure(AppStrings.ui_operation_failed_please_try_again_later)
            current.editContent.isBlank() -> ApiResult.Failure(AppStrings.ui_feedback_content_required)
            else -> withToken {
                repository.update(
                    FeedbackUpdate(
                        uuid = current.uuid,
                        content = current.editContent,
                        appVersion = feedbackAppVersion(),
                        platform = feedbackPlatform(),
                        category = ticket.category,
                        contact = ticket.contact,
                    ),
                    it,
                )
            }
        }
    }

    fun delete() = runOperation(
        FeedbackDetailOperation.Delete,
        refreshAfterSuccess = false,
        refreshAfterFailure = false,
        onSuccess = { _effect.tryEmit(FeedbackDetailEffect.Deleted) },
    ) { current -> withToken { repository.delete(listOf(current.uuid), it) } }

    fun supplement() = runOperation(
        FeedbackDetailOperation.Supplement,
        onSuccess = { _state.update { it.copy(supplementContent = "") } },
    ) { current ->
        if (current.supplementContent.isBlank()) {
            ApiResult.Failure(AppStrings.ui_feedback_content_required)
        } else {
            withToken { repository.supplement(current.uuid, current.supplementContent, it) }
        }
    }

    fun withdraw() = runOperation(
        FeedbackDetailOperation.Withdraw,
        onSuccess = { _state.update { it.copy(withdrawalReason = "") } },
    ) { current -> withToken { repository.withdraw(current.uuid, current.withdrawalReason, it) } }

    fun deleteAttachment(attachmentUuid: String) = runOperation(FeedbackDetailOperation.DeleteAttachment) { current ->
        withToken { repository.deleteAttachment(current.uuid, attachmentUuid, it) }
    }

    fun upload(upload: FeedbackUpload) = startTransfer(upload.fileName, upload = true) {
        when (val result = withToken { repository.upload(_state.value.uuid, upload, it, ::publishProgress) }) {
            is ApiResult.Success -> {
                completeTransfer()
                _effect.tryEmit(FeedbackDetailEffect.Changed)
                load(true)
            }

            is ApiResult.Failure -> failTransfer(result.message)
        }
    }

    /** Downloads one attachment and writes it to destination. */
    fun download(attachmentUuid: String, destination: File) = startTransfer(destination.name, upload = false) {
        when (
            val result = withToken {
                repository.download(_state.value.uuid, attachmentUuid, it, ::publishProgress)
            }
        ) {
            is ApiResult.Success -> {
                withContext(Dispatchers.IO) { destination.writeBytes(result.data.bytes) }
                completeTransfer()
            }

            is ApiResult.Failure -> failTransfer(result.message.ifBlank { AppStrings.ui_file_download_failed })
        }
    }

    fun cancelTransfer() {
        attachmentTransferJob?.cancel()
    }

    /** Marks the running transfer as failed and shows message over the ticket. */
    internal fun failTransfer(message: String) {
        _state.update { state ->
            val transfer = state.attachmentTransfer ?: return@update state
            state.copy(
                message = message.ifBlank { null },
                attachmentTransfer = transfer.copy(
                    phase = FeedbackAttachmentTransferPhase.Failed,
                    failureMessage = message,
                ),
            )
        }
    }

    private fun markRead() = runOperation(
        FeedbackDetailOperation.MarkRead,
        refreshAfterSuccess = false,
        refreshAfterFailure = false,
        onSuccess = {
            unread = false
            _effect.tryEmit(FeedbackDetailEffect.Changed)
        },
    ) { current -> withToken { repository.markRead(current.uuid, it) } }

    private fun runOperation(
        operation: FeedbackDetailOperation,
        refreshAfterSuccess: Boolean = true,
        refreshAfterFailure: Boolean = true,
        onSuccess: (Any?) -> Unit = {},
        block: suspend (FeedbackTicketDetailUiState) -> ApiResult<*>,
    ) {
        if (_state.value.isBusy) return
        _state.update { it.copy(operation = operation, message = null) }
        // Started only after operationJob points at it, so runOperationJob's finally can match it.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            runOperationJob(block, onSuccess, refreshAfterSuccess, refreshAfterFailure)
        }
        operationJob = job
        job.start()
    }

    private fun startTransfer(fileName: String, upload: Boolean, block: suspend () -> Unit) {
        if (_state.value.isBusy) return
        _state.update {
            it.copy(message = null, attachmentTransfer = FeedbackAttachmentTransfer(fileName = fileName, upload = upload))
        }
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) { startAttachmentTransferJob(block) }
        attachmentTransferJob = job
        job.start()
    }

    private fun publishProgress(progress: FeedbackTransferProgress) {
        _state.update { state ->
            val transfer = state.attachmentTransfer ?: return@update state
            state.copy(
                attachmentTransfer = transfer.copy(
                    transferredBytes = progress.transferredBytes,
                    totalBytes = progress.totalBytes ?: transfer.totalBytes,
                ),
            )
        }
    }

    private fun completeTransfer() {
        _state.update { state ->
            val transfer = state.attachmentTransfer ?: return@update state
            state.copy(attachmentTransfer = transfer.copy(phase = FeedbackAttachmentTransferPhase.Completed))
        }
    }

    private suspend fun <T> withToken(request: suspend (String) -> ApiResult<T>): ApiResult<T> {
        val current = token()
        return if (current.isNullOrBlank()) ApiResult.Failure(AppStrings.ui_feedback_sign_in_required) else request(current)
    }
}

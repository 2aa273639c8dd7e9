/*
 * Runs one ticket operation on the current UI state and applies its outcome. Success hands the
 * data to onSuccess and may emit Changed and reload. Failure stores the message and may reload.
 * The finally step clears operationJob and the state's operation, but only while this coroutine is
 * still the registered job.
 */
package com.teldalor.pro.presentation.screen.feedback

import com.teldalor.pro.core.common.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update

internal suspend fun FeedbackTicketDetailViewModel.runOperationJob(
    block: suspend (FeedbackTicketDetailUiState) -> ApiResult<*>,
    onSuccess: (Any?) -> Unit,
    refreshAfterSuccess: Boolean,
    refreshAfterFailure: Boolean,
) {
    try {
        when (val result = block(_state.value)) {
            is ApiResult.Success -> {
                onSuccess(result.data)
                if (refreshAfterSuccess) {
                    _effect.tryEmit(FeedbackDetailEffect.Changed)
                    load(true)
                }
            }

            is ApiResult.Failure -> {
                // A blank failure message is stored as null, not as an empty string.
                _state.update { state ->
                    state.copy(
                        message = result.message.ifBlank { null },
                    )
                }
                // A failure reload runs only when a ticket is already loaded. The same non-blank
                // message, or null, is passed into it.
                if (refreshAfterFailure && _state.value.ticket != null) {
                    load(
                        true,
                        result.message.ifBlank { null },
                    )
                }
            }
        }
    } finally {
        // Only the job that is still registered as the current operation clears it.
        val currentJob = currentCoroutineContext()[Job.Key]
        if (operationJob === currentJob) {
            operationJob = null
            _state.update { state ->
                state.copy(
                    operation = null,
                )
            }
        }
    }
}

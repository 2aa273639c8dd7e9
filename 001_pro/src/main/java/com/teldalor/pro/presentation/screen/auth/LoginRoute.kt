package com.teldalor.pro.presentation.screen.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import com.teldalor.pro.domain.repository.AuthRepository

/**
 * The login page with its LoginViewModel. onAuthorized runs once a session has been stored;
 * onSessionAuthorized gets the new access token of a full (not management-only) login.
 * Registration and password recovery open over it as sub-pages; back, or their completion
 * (which fills in the email and shows the server's message), returns to the login page.
 */
@Composable
fun LoginRoute(
    viewModelKey: String,
    repository: AuthRepository,
    onNavigateBack: () -> Unit,
    onAuthorized: () -> Unit,
    onSessionAuthorized: suspend (String) -> Unit = {},
) {
    val viewModel = viewModel(key = viewModelKey) { LoginViewModel(repository, onSessionAuthorized) }
    val state by viewModel.state.collectAsState()
    val authorized by rememberUpdatedState(onAuthorized)
    // null: the login page itself; otherwise "registration" or "recovery".
    var subPage by remember { mutableStateOf<String?>(null) }
    var prompt by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { if (it == AuthEffect.Authorized) authorized() }
    }
    val completed: suspend (AuthEffect) -> Unit = { effect ->
        if (effect is AuthEffect.Completed) {
            viewModel.onEvent(LoginEvent.EmailChanged(effect.email))
            prompt = effect.message
            subPage = null
        }
    }
    NavigationBackHandler(
        state = rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = subPage != null,
        onBackCompleted = { subPage = null },
    )
    when (subPage) {
        "registration" -> {
            val registration = viewModel(key = "$viewModelKey/registration") { RegistrationViewModel(repository) }
            val registrationState by registration.state.collectAsState()
            LaunchedEffect(registration) { registration.effect.collect(completed) }
            RegistrationPage(state = registrationState, onEvent = registration::onEvent, onNavigateBack = { subPage = null })
        }
        "recovery" -> {
            val recovery = viewModel(key = "$viewModelKey/recovery") { RecoveryViewModel(repository, state.email) }
            val recoveryState by recovery.state.collectAsState()
            LaunchedEffect(recovery) { recovery.effect.collect(completed) }
            RecoveryPage(state = recoveryState, onEvent = recovery::onEvent, onNavigateBack = { subPage = null })
        }
        else -> LoginPage(
            state = state,
            prompt = prompt,
            onEvent = viewModel::onEvent,
            onNavigateBack = onNavigateBack,
            onNavigateToRegistration = { subPage = "registration" },
            onNavigateToRecovery = { subPage = "recovery" },
        )
    }
}

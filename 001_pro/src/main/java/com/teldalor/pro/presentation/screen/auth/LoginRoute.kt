package com.teldalor.pro.presentation.screen.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldalor.pro.domain.repository.AuthRepository

/**
 * The login page with its LoginViewModel. onAuthorized runs once a session has been stored;
 * onSessionAuthorized gets the new access token of a full (not management-only) login.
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
    LaunchedEffect(viewModel) {
        viewModel.effect.collect { if (it == AuthEffect.Authorized) authorized() }
    }
    LoginPage(state = state, onEvent = viewModel::onEvent, onNavigateBack = onNavigateBack)
}

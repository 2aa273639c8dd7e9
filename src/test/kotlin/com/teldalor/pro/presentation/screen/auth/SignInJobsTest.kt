/*
 * Runs registration, sign-in, management-only sign-in, password recovery and token renewal against
 * a local Pro server. Before each test it starts a new server with a one-second access token
 * lifetime and a sink that captures reset codes by email. It also builds AppServices over empty
 * MapSettings and gives SessionManager an empty session store. Results are read from view model
 * state and effects and from SessionManager.
 */
package com.teldalor.pro.presentation.screen.auth

import com.russhwolf.settings.MapSettings
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.InMemoryAuthSessionStore
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.datastore.accountManagementOnly
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.domain.usecase.AuthorizedUserRequestExecutor
import com.teldalor.stub.proserver.RunningProServer
import com.teldalor.stub.proserver.startProServer
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

/** The sign-in jobs through the real view models, repositories and API services against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class)
class SignInJobsTest {
    /**
     * Reset codes from the server's sink, keyed by email, so recovery can read a code without any
     * mail step.
     */
    private val resetCodes = ConcurrentHashMap<String, String>()
    private lateinit var server: RunningProServer
    private lateinit var services: AppServices

    @BeforeTest
    fun start() {
        Dispatchers.setMain(Dispatchers.Unconfined)
        // The one-second token lifetime lets the renewal test expire a token with a short sleep.
        server = startProServer(accessTokenTtlSeconds = 1, resetCodeSink = { email, code -> resetCodes[email] = code })
        services = AppServices(MapSettings(), config = GatewayConfig(server.baseUrl))
        SessionManager.initialize(InMemoryAuthSessionStore())
    }

    @AfterTest
    fun stop() {
        server.stop()
        Dispatchers.resetMain()
    }

    /**
     * Every wait is capped at ten seconds, so a state change that never comes fails the test
     * instead of hanging it.
     */
    private suspend fun <T> within(block: suspend () -> T): T = withTimeout(10_000) { block() }

    private suspend fun register(email: String, password: String) {
        // Fills every field and consent before Submit, then waits for the Completed effect.
        val viewModel = RegistrationViewModel(services.authRepository)
        listOf(
            RegistrationEvent.NameChanged("Ada"), RegistrationEvent.EmailChanged(email),
            RegistrationEvent.PasswordChanged(password), RegistrationEvent.ConfirmPasswordChanged(password),
            RegistrationEvent.AgreementChanged(true), RegistrationEvent.CrossBorderChanged(true),
            RegistrationEvent.AgeChanged(true), RegistrationEvent.PublicProfileChanged(true), RegistrationEvent.Submit,
        ).forEach(viewModel::onEvent)
        assertIs<AuthEffect.Completed>(within { viewModel.effect.first() })
    }

    private suspend fun signIn(email: String, password: String, manage: Boolean = false) =
        signInThroughLoginPage(services.authRepository, email, password, manage)

    @Test
    fun registeredAccountSignsInAndAWrongPasswordShowsTheServersRefusal() = runBlocking<Unit> {
        register("ada@example.com", "secret-pass")
        // A wrong password leaves an error message in the login state and no session.
        val refused = signIn("ada@example.com", "wrong-pass")
        assertNotNull(refused.state.value.errorMessage)
        assertNull(SessionManager.currentSession())

        val viewModel = signIn("ada@example.com", "secret-pass")
        // A correct sign-in emits Authorized, and the online session carries the account's email.
        assertEquals(AuthEffect.Authorized, within { viewModel.effect.first() })
        val session = assertNotNull(SessionManager.currentOnlineSession())
        assertEquals("ada@example.com", session.userEmail)
    }

    @Test
    fun manageAccountGivesAManagementOnlySession() = runBlocking<Unit> {
        register("bob@example.com", "secret-pass")
        // ManageAccount in place of Submit gives a session flagged as management-only, which
        // currentOnlineSession does not return.
        signIn("bob@example.com", "secret-pass", manage = true)
        assertTrue(assertNotNull(SessionManager.currentSession()).accountManagementOnly)
        assertNull(SessionManager.currentOnlineSession())
    }

    @Test
    fun recoveredPasswordReplacesTheOldOne() = runBlocking<Unit> {
        register("cy@example.com", "old-password")
        val recovery = RecoveryViewModel(services.authRepository, initialEmail = "cy@example.com")
        // Requesting a code makes the server pass it to the sink. The wait for the success message
        // ensures the code is there before it is read.
        recovery.onEvent(RecoveryEvent.RequestCode)
        within { recovery.state.first { !it.isSubmitting && it.successMessage != null } }
        val code = resetCodes.getValue("cy@example.com")
        listOf(
            RecoveryEvent.CodeChanged(code), RecoveryEvent.NewPasswordChanged("new-password"),
            RecoveryEvent.ConfirmPasswordChanged("new-password"), RecoveryEvent.Submit,
        ).forEach(recovery::onEvent)
        assertIs<AuthEffect.Completed>(within { recovery.effect.first() })

        // After the reset, the old password gives no success message and no session, while the new
        // one signs in.
        assertNull(signIn("cy@example.com", "old-password").state.value.successMessage)
        assertNull(SessionManager.currentSession())
        signIn("cy@example.com", "new-password")
        assertNotNull(SessionManager.currentOnlineSession())
    }

    @Test
    fun expiredAccessTokenIsRenewedAndARefusedRefreshClearsTheSession() = runBlocking<Unit> {
        register("dee@example.com", "secret-pass")
        signIn("dee@example.com", "secret-pass")
        // The executor renews tokens through the repository's refreshToken.
        val executor = AuthorizedUserRequestExecutor(services.userRepository::refreshToken)
        val first = assertNotNull(SessionManager.currentSession())
        // Sleeping 1.2 seconds outlasts the one-second token, so the profile call needs a renewal.
        Thread.sleep(1_200)
        var expired = false
        // The call starts with the expired session. It succeeds under a new access token, and
        // onSessionExpired is not called.
        val profile = executor.execute(first, "profile", onSessionExpired = { expired = true }) { token ->
            services.userRepository.profile(token)
        }
        assertIs<ApiResult.Success<*>>(profile)
        val renewed = assertNotNull(SessionManager.currentSession())
        assertNotEquals(first.accessToken, renewed.accessToken)
        assertFalse(expired)

        // The first refresh token was used up by the renewal, so the server refuses it now.
        SessionManager.update(renewed.copy(refreshToken = first.refreshToken))
        Thread.sleep(1_200)
        // With the spent refresh token and an expired access token, renewal is refused. The
        // executor returns a failure, calls onSessionExpired and clears the session.
        val refused = executor.execute(SessionManager.currentSession(), "profile", onSessionExpired = { expired = true }) { token ->
            services.userRepository.profile(token)
        }
        assertIs<ApiResult.Failure>(refused)
        assertTrue(expired)
        assertNull(SessionManager.currentSession())
        // After the session is cleared, the login page starts with the remembered email.
        assertEquals("dee@example.com", LoginViewModel(services.authRepository).state.value.email)
    }
}

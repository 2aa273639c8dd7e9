/*
 * Runs the account flows end to end against a local server started with profileReviewSeconds = 2,
 * through AppServices and the profile, password and device view models. Each server test registers
 * its own email and signs in through the login page helper. It then drives a view model and waits
 * on its state or effect through within, which fails after ten seconds. Signing in and out is
 * observed through SessionManager.currentSession. The last two tests call the parse and validation
 * helpers directly, with no server.
 */
package com.teldalor.pro.presentation.screen.profile

import com.russhwolf.settings.MapSettings
import com.teldalor.createSettings
import com.teldalor.pro.core.datastore.InMemoryAuthSessionStore
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.core.network.ProApiHeaderOverrideSetting
import com.teldalor.pro.core.network.runtimeDeviceIdentity
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.domain.model.AccountConsent
import com.teldalor.pro.presentation.screen.auth.signInThroughLoginPage
import com.teldalor.stub.proserver.RunningProServer
import com.teldalor.stub.proserver.startProServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import strings.AppStrings

/** The account jobs through the real view models and repositories against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class)
class AccountJobsTest {
    private lateinit var server: RunningProServer
    private lateinit var services: AppServices

    @BeforeTest
    fun start() {
        Dispatchers.setMain(Dispatchers.Unconfined)
        // profileReviewSeconds = 2 pairs with the 2_200 ms sleep in the profile test, after which
        // the pending change is found accepted.
        server = startProServer(profileReviewSeconds = 2)
        services = AppServices(MapSettings(), config = GatewayConfig(server.baseUrl))
        SessionManager.initialize(InMemoryAuthSessionStore())
    }

    @AfterTest
    fun stop() {
        server.stop()
        Dispatchers.resetMain()
    }

    private suspend fun <T> within(block: suspend () -> T): T = withTimeout(10_000) { block() }

    /**
     * The registration result is not checked, so a failed registration only shows up when signing
     * in.
     */
    private suspend fun account(email: String) = services.authRepository.register(
        "Ada", email, "secret-pass", AccountConsent(accepted = true, crossBorderAccepted = true, adultConfirmed = true, locale = "en"),
    )

    private suspend fun signIn(email: String, password: String) {
        signInThroughLoginPage(services.authRepository, email, password)
    }

    private suspend fun loaded(viewModel: EditProfileViewModel) = within { viewModel.state.first { !it.busy } }

    /**
     * Waits until neither a page refresh nor a review withdrawal is running, then requires that a
     * profile is present.
     */
    private suspend fun refreshed(viewModel: UserProfileViewModel): UserProfileViewData {
        viewModel.refreshProfile()
        return assertNotNull(within { viewModel.state.first { !it.isRefreshingPage && !it.isWithdrawingProfileReview } }.profile)
    }

    @Test
    fun editedProfileWithAvatarIsUnderReviewUntilWithdrawnOrAccepted() = runBlocking<Unit> {
        account("ada@example.com")
        signIn("ada@example.com", "secret-pass")
        // Encodes a 4 by 4 RGB image as PNG, so the avatar is a real image whose bytes are
        // compared after the save.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val editor = EditProfileViewModel(services.userRepository).apply { load() }
        // other loads before editor saves, so its own save is made while the first change is under
        // review.
        val other = EditProfileViewModel(services.userRepository).apply { load() }
        loaded(editor)
        loaded(other)
        editor.edit { it.copy(name = "Ada King", signature = "Engines") }
        editor.onAvatarOutcome(AvatarPictureOutcome.Delivered(DeliveredAvatarPicture(png, "image/png")))
        editor.save()
        val saved = assertNotNull(loaded(editor).profile)
        // A saved change goes under review, and the profile turns non-editable.
        assertFalse(saved.profileEditable)
        // The avatar comes back as a URL, and reading it returns the exact PNG bytes.
        assertContentEquals(png, URI(assertNotNull(saved.avatar)).toURL().readBytes())

        other.edit { it.copy(name = "Someone else") }
        other.save()
        // The second save is refused while the first is under review, and the refusal shows as
        // feedback text.
        assertEquals("The last profile change is still under review", loaded(other).feedback?.text)

        val summary = UserProfileViewModel(services.userRepository)
        assertEquals("Engines", refreshed(summary).signature)
        // Withdrawing the review restores the earlier name and removes the avatar.
        summary.withdrawProfileReview()
        val restored = assertNotNull(within { summary.state.first { it.profile?.profileEditable == true } }.profile)
        assertEquals("Ada", restored.name)
        assertNull(restored.avatar)

        // Reloads so the editor sees the profile editable again before the second change.
        editor.load()
        loaded(editor)
        editor.edit { it.copy(name = "Ada King") }
        editor.save()
        assertFalse(assertNotNull(loaded(editor).profile).profileEditable)
        // Blocks past the 2 second review period before refreshing. The profile is then editable
        // again with the new name, which shows the change was accepted.
        Thread.sleep(2_200)
        assertTrue(refreshed(summary).let { it.profileEditable && it.name == "Ada King" })
    }

    @Test
    fun wrongOldPasswordIsRefusedAndTheRightOneSignsOut() = runBlocking<Unit> {
        account("bo@example.com")
        signIn("bo@example.com", "secret-pass")
        val viewModel = ChangePasswordViewModel(services.userRepository)
        // The server refuses the wrong old password, and the session stays in place.
        viewModel.edit { it.copy(oldPassword = "wrong-pass", newPassword = "new-password", confirmPassword = "new-password") }
        viewModel.submit()
        assertEquals("The password is wrong", within { viewModel.state.first { !it.busy } }.error)
        assertNotNull(SessionManager.currentSession())

        // Only the old password changes here, while new and confirm keep the values from the first
        // edit.
        viewModel.edit { it.copy(oldPassword = "secret-pass") }
        viewModel.submit()
        assertEquals(ProfileEffect.LoggedOut, within { viewModel.effect.first() })
        // Clears any remaining session, so currentSession below reflects only the two sign-ins
        // that follow.
        SessionManager.clear()
        // The old password no longer signs in, but the new one does.
        signIn("bo@example.com", "secret-pass")
        assertNull(SessionManager.currentSession())
        signIn("bo@example.com", "new-password")
        assertNotNull(SessionManager.currentSession())
    }

    @Test
    fun removingAnotherDeviceKeepsThisOneAndRemovingThisOneSignsOut() = runBlocking<Unit> {
        account("cy@example.com")
        // The override makes the first sign-in present deviceKey other-device. The finally block
        // removes it even if that sign-in throws, so every later sign-in uses
        // runtimeDeviceIdentity().
        val settings = createSettings()
        try {
            settings.putString(ProApiHeaderOverrideSetting, """{"deviceKey":"other-device"}""")
            signIn("cy@example.com", "secret-pass")
        } finally {
            settings.remove(ProApiHeaderOverrideSetting)
        }
        // A second sign-in from this device replaces its first session.
        signIn("cy@example.com", "secret-pass")
        signIn("cy@example.com", "secret-pass")
        val viewModel = LoginDevicesViewModel(services.userRepository)
        viewModel.load()
        val devices = within { viewModel.state.first { !it.isLoading } }.devices
        // Devices are listed with the other device first and this one second.
        assertEquals(listOf("other-device", runtimeDeviceIdentity().key), devices.map { it.deviceKey })

        // Removing the other device leaves only this one and keeps the session.
        viewModel.removeDevice(devices[0].id, isCurrentDevice = false)
        assertEquals(listOf(devices[1]), within { viewModel.state.first { it.removingDeviceIds.isEmpty() } }.devices)
        assertNotNull(SessionManager.currentSession())
        // Removing the current device emits LoggedOut and clears the session.
        viewModel.removeDevice(devices[1].id, isCurrentDevice = true)
        assertEquals(ProfileEffect.LoggedOut, within { viewModel.effect.first() })
        assertNull(SessionManager.currentSession())
    }

    @Test
    fun profileNeedsUuidNameAndEmailAndIsEditableUnlessTheServerSaysOtherwise() {
        // full leaves off its closing brace, so each case can wrap it in data, add
        // profileEditable, or close it and remove one key.
        fun parse(json: String) = parseUserProfile(Json.parseToJsonElement(json))
        val full = """{"uuid":"u","name":"Ada","email":"a@b.c""""
        // profileEditable is true when the server leaves it out.
        assertTrue(assertNotNull(parse("{\"data\":$full}}")).profileEditable)
        assertFalse(assertNotNull(parse("$full,\"profileEditable\":false}")).profileEditable)
        // Removing any one of uuid, name or email gives null.
        listOf("uuid", "name", "email").forEach { key ->
            assertNull(parse(JsonObject(Json.parseToJsonElement("$full}").jsonObject - key).toString()))
        }
    }

    @Test
    fun passwordChangeIsCheckedOldPasswordFirstThenLengthThenConfirmation() {
        // Every field starts out wrong, so each assertion shows which check runs first. "short"
        // fails the length check and "long-enough" passes it.
        val state = ChangePasswordUiState(oldPassword = "", newPassword = "short", confirmPassword = "other")
        assertEquals(AppStrings.ui_enter_current_password, validatePasswordChange(state))
        assertEquals(AppStrings.account_password_length_error, validatePasswordChange(state.copy(oldPassword = "old-pass")))
        val long = state.copy(oldPassword = "old-pass", newPassword = "long-enough")
        assertEquals(AppStrings.ui_please_enter_your_new_password_again, validatePasswordChange(long.copy(confirmPassword = "")))
        assertEquals(AppStrings.validation_passwords_do_not_match, validatePasswordChange(long))
        assertNull(validatePasswordChange(long.copy(confirmPassword = "long-enough")))
    }
}

/*
 * Drives device settings sync and personal settings end to end against a local Pro server. Koin
 * shares one in-memory SQLite database and one MapSettings. The first sign-in starts the server,
 * builds AppServices and registers the account; every sign-in goes through the login page, whose
 * hook records sync privacy consent. Tests seed bookmarks, favorites, editor search history and a
 * theme, then push or pull them through the sync service or the personal settings view model, wipe
 * and restore, and check the result with assertSeeded. Other tests cover switching targets,
 * withdrawing consent, renewing tokens, rolling back a restore, and the encryption key sent with
 * credentials.
 */
package com.teldalor.pro.domain.usecase

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.russhwolf.settings.MapSettings
import com.russhwolf.settings.Settings
import com.teldalor.db.FileFavorite
import com.teldalor.db.TeldaLorDatabase
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.InMemoryAuthSessionStore
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.core.ui.components.AuthStatusTone
import com.teldalor.pro.data.remote.dto.SettingBatchSaveRequest
import com.teldalor.pro.data.remote.dto.SettingSaveRequest
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.domain.model.AccountConsent
import com.teldalor.pro.domain.model.PreparedSettingsRestore
import com.teldalor.pro.domain.model.commitSettingsRestore
import com.teldalor.pro.presentation.screen.auth.signInThroughLoginPage
import com.teldalor.pro.presentation.screen.profile.AccountPrivacyViewModel
import com.teldalor.pro.presentation.screen.profile.PersonalSettingsViewModel
import com.teldalor.stub.proserver.RunningProServer
import com.teldalor.stub.proserver.startProServer
import com.teldalor.ui.state.file.DrawerBookmark
import com.teldalor.ui.state.main.SyncTaskStore
import com.teldalor.utils.DataEncryptionKey
import java.util.Base64
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import strings.AppStrings

/** Settings sync and personal settings through the real service, view models and providers. */
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsSyncJobsTest {
    /**
     * Registered in Koin in start, so anything resolved through Koin uses these same two stores.
     */
    private val database = TeldaLorDatabase(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY, Properties(), TeldaLorDatabase.Schema))
    private val settings = MapSettings()
    private lateinit var server: RunningProServer
    private lateinit var services: AppServices
    /**
     * A getter rather than a value, because services exists only after the first signIn.
     */
    private val sync get() = services.deviceSettingsSyncService
    /**
     * Every manual sync category, so each upload or download covers all snapshots at once.
     */
    private val all = ManualSyncCategory.entries.toSet()
    private val bookmark = DrawerBookmark("Docs", "local", "/docs", "folder", 1)
    private val favorite = FileFavorite("a.txt", false, true, "/a.txt", "text/plain", 3, 10, 20, "smb", 4)

    @BeforeTest
    fun start() {
        // Replacing Main with Unconfined lets work that view models launch on the main dispatcher
        // run at once inside the JVM test.
        Dispatchers.setMain(Dispatchers.Unconfined)
        startKoin { modules(module { single<Settings> { settings }; single { database }; single { SyncTaskStore(settings) } }) }
        // The data encryption key is bound to the shared settings before any sync encrypts or
        // decrypts credentials.
        DataEncryptionKey.initialize(settings)
        SessionManager.initialize(InMemoryAuthSessionStore())
    }

    @AfterTest
    fun stop() {
        // server is set only if the test signed in; the rollback test never starts it.
        if (::server.isInitialized) server.stop()
        stopKoin()
        Dispatchers.resetMain()
    }

    /** A full sign-in through the start's hook (Main.kt); the first one starts the server. */
    private suspend fun signIn(ttlSeconds: Long = 3_600) {
        // The server, services and account are created once per test; a second signIn, as in the
        // consent test, only signs in again.
        if (!::server.isInitialized) {
            server = startProServer(accessTokenTtlSeconds = ttlSeconds)
            services = AppServices(settings, config = GatewayConfig(server.baseUrl))
            services.authRepository.register("Ada", "ada@pro.test", "secret-pass", AccountConsent(accepted = true, crossBorderAccepted = true, adultConfirmed = true, locale = "en"))
        }
        // The hook stores sync privacy consent, as the start's hook would after a full sign-in.
        signInThroughLoginPage(services.authRepository, "ada@pro.test", "secret-pass") { setSyncPrivacyConsent(settings, true) }
    }

    private fun seed() {
        with(bookmark) { database.drawerBookmarkQueries.insert(name, type, path, icon, sort) }
        with(favorite) { database.fileFavoriteQueries.insert(name, isDirectory, isFixed, path, mineType, size, createdDate, updatedDate, protocol, protocolId) }
        // Plain settings keys are seeded next to the two tables, so one round trip covers database
        // snapshots, search history and ordinary settings together.
        settings.putString("app.editor.searchHistory", """["needle","hay"]""")
        settings.putString("theme", "dark")
    }

    private fun wipe() {
        database.drawerBookmarkQueries.deleteAll()
        database.fileFavoriteQueries.deleteAll()
        // Only the two seeded keys are removed, so session, consent and sync metadata stay in the
        // settings.
        listOf("app.editor.searchHistory", "theme").forEach(settings::remove)
    }

    private fun assertSeeded() {
        assertEquals(listOf(bookmark), database.drawerBookmarkQueries.selectAll().executeAsList())
        assertEquals(listOf(favorite), database.fileFavoriteQueries.selectAll().executeAsList())
        assertEquals("""["needle","hay"]""", settings.getStringOrNull("app.editor.searchHistory"))
        assertEquals("dark", settings.getStringOrNull("theme"))
    }

    /** Entries of another device's target. */
    private suspend fun saveToDeviceA(vararg entries: Pair<String, String>) = services.settingApiService.batchSave(
        SettingBatchSaveRequest(entries.map { (key, value) -> SettingSaveRequest("device", "device-a", key, Json.parseToJsonElement(value)) }),
        SessionManager.currentSession()!!.accessToken,
    )

    /**
     * Lazy, because services and sync exist only after signIn.
     */
    private val personal by lazy { PersonalSettingsViewModel(services.settingRepository, services.userRepository, settings, sync) }

    private suspend fun PersonalSettingsViewModel.await() =
        withTimeout(10_000) { state.first { !it.isTargetActionSubmitting && !it.isLoading } }

    @Test
    fun uploadThenDownloadRestoresSnapshotsHistoryAndSettings() = runBlocking<Unit> {
        signIn()
        seed()
        // Uploading and then, after a wipe, downloading all categories through the same service
        // must restore everything seeded.
        assertIs<ApiResult.Success<*>>(sync.uploadCategories(all))
        wipe()
        assertIs<ApiResult.Success<*>>(sync.downloadCategories(all))
        assertSeeded()
    }

    @Test
    fun targetIsListedCopiedAndDeletedAndAnUnknownOneIsRefused() = runBlocking<Unit> {
        signIn()
        seed()
        sync.uploadCategories(all)
        wipe()
        personal.load()
        // The single upload made exactly one target, this device's own.
        val target = personal.await().targets.single()
        // Cloning that target restores the wiped data locally and reports success.
        personal.cloneTarget(target)
        assertEquals(AuthStatusTone.Success, personal.await().feedback?.tone)
        assertSeeded()

        // An id the server does not know brings back the server's own message as feedback. The
        // real target is then deleted, and the wait ends once the list is empty.
        personal.deleteTarget(target.copy(id = "unknown"))
        assertEquals("No setting target with this id", personal.await().feedback?.text)
        personal.deleteTarget(target)
        withTimeout(10_000) { personal.state.first { it.targets.isEmpty() } }
    }

    @Test
    fun usingAnotherTargetSyncsUnderItsKeyUntilStopped() = runBlocking<Unit> {
        signIn()
        saveToDeviceA("theme" to "\"dark\"")
        personal.load()
        // Using device-a pulls its settings into this device and makes device-a the header device
        // key for later requests.
        personal.useTarget(personal.await().targets.single())
        assertEquals("device-a", personal.await().activeRequestHeaderDeviceKey)
        assertEquals("dark", settings.getStringOrNull("theme"))
        // This device's uploads go to the target in use, and to its own once that use ends.
        for (targets in 1..2) {
            sync.uploadCategories(all)
            personal.load()
            // On the first pass the upload goes to device-a, so one target is listed. After
            // cancelUseTarget, the second upload creates this device's own target, which makes
            // two.
            assertEquals(targets, personal.await().targets.size)
            personal.cancelUseTarget()
        }
    }

    @Test
    fun consentIsGivenAtSignInAndWithdrawnWithTheAccountsConsent() = runBlocking<Unit> {
        signIn()
        seed()
        assertTrue(hasSyncPrivacyConsent(settings))
        val privacy = AccountPrivacyViewModel(services.userRepository, settings)
        // Withdrawing with the account password leaves a management-only session, and the upload
        // after it is refused.
        privacy.withdraw("secret-pass")
        withTimeout(10_000) { privacy.state.first { !it.busy } }
        assertIs<ApiResult.Failure>(sync.uploadCategories(all))
        // The stored consent is gone, not only hidden by the restricted session.
        SessionManager.update(SessionManager.currentSession()!!.copy(managementOnly = false))
        assertFalse(hasSyncPrivacyConsent(settings))

        // Signing in again gives consent through the hook, so the upload succeeds again.
        signIn()
        assertIs<ApiResult.Success<*>>(sync.uploadCategories(all))
    }

    @Test
    fun expiredAccessTokenIsRenewedBeforeTheSync() = runBlocking<Unit> {
        // A one-second token lifetime and a sleep of 1.2 seconds leave an expired access token,
        // which the sync must renew before it uploads.
        signIn(ttlSeconds = 1)
        seed()
        Thread.sleep(1_200)
        assertIs<ApiResult.Success<*>>(sync.uploadCategories(all))
    }

    @Test
    fun failingRestoreStepRollsBackTheCommittedOnes() = runBlocking<Unit> {
        seed()
        // No server is needed here. The first two restores would replace the search history with x
        // and empty the bookmarks, and the third throws on commit. assertSeeded then shows that
        // the first two were undone.
        val restores = listOf(
            EditorSearchHistoryConfigurationSnapshotProvider(settings).prepareRestore(Json.parseToJsonElement("""{"searches":["x"]}""")),
            BookmarksConfigurationSnapshotProvider(database).prepareRestore(Json.parseToJsonElement("""{"bookmarks":[]}""")),
            PreparedSettingsRestore(commit = { error("disk full") }),
        )
        // The exception raised by error() reaches the caller after the rollback.
        assertFailsWith<IllegalStateException> { commitSettingsRestore(restores) }
        assertSeeded()
    }

    @Test
    fun unreadableCredentialsAreRefusedBeforeAnyWrite() = runBlocking<Unit> {
        signIn()
        seed()
        // The bookmarks snapshot alone would apply, but the WebRTC room carries a password this
        // device cannot decrypt, so the whole pull fails.
        saveToDeviceA(
            SyncSnapshotKey.Bookmarks.remoteKey to """{"bookmarks":[]}""",
            SyncSnapshotKey.WebRtc.remoteKey to """{"rooms":[{"name":"r","wssUrl":"wss://r","roomId":"1","encryptedTurnPassword":"bm8ta2V5"}]}""",
        )
        assertEquals(AppStrings.pro_sync_credentials_unreadable, (sync.pullAllRemoteSettings("device-a") as ApiResult.Failure).message)
        // Bookmarks and everything else stay as seeded, so nothing was written before the
        // credentials were checked.
        assertSeeded()
    }

    @Test
    fun pullWithTheKeyItCarriesKeepsTheCredentialsReadable() = runBlocking<Unit> {
        signIn()
        val base64 = Base64.getEncoder()
        // The local key is all bytes 1 and the remote key all bytes 2. A password sealed with the
        // remote key therefore cannot be read with the local key.
        settings.putString("settings.crypto.key", base64.encodeToString(ByteArray(32) { 1 }))
        val remoteKey = ByteArray(32) { 2 }
        val iv = ByteArray(12) { 3 }
        // AES-GCM with a 12-byte IV and a 128-bit tag. The stored password is the base64 of the IV
        // followed by the ciphertext and tag.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(remoteKey, "AES"), GCMParameterSpec(128, iv))
        }
        val password = base64.encodeToString(iv + cipher.doFinal("turn-pass".toByteArray()))
        // The remote key travels as a base64 JSON string under app.secrets.dataEncryptionKey,
        // beside the room snapshot that needs it.
        saveToDeviceA(
            "app.secrets.dataEncryptionKey" to "\"${base64.encodeToString(remoteKey)}\"",
            SyncSnapshotKey.WebRtc.remoteKey to """{"rooms":[{"name":"r","wssUrl":"wss://r","roomId":"1","encryptedTurnPassword":"$password"}]}""",
        )
        assertIs<ApiResult.Success<*>>(sync.pullAllRemoteSettings("device-a"))
        // The carried key replaces this device's, so the restored password reads with the local key.
        val stored = database.webRtcRoomQueries.selectAll().executeAsList().single().turnPassword!!
        assertEquals("turn-pass", DataEncryptionKey.decryptOrNull(stored, DataEncryptionKey.encodedForSync()!!))
    }
}

/*
 * Runs the feedback flows end to end against a local server from startProServer, through the form,
 * list and detail view models and the feedback repository from AppServices. Each test gets a new
 * server and a fresh AppServices pointed at its base URL. SessionManager is reset to an empty
 * in-memory store, so signIn must run before any call that needs a token. Main is swapped for
 * Dispatchers.Unconfined before anything is built and restored only after the server stops. Every
 * wait goes through within, so a state that never comes fails the test instead of hanging it.
 */
package com.teldalor.pro.presentation.screen.feedback

import com.russhwolf.settings.MapSettings
import com.teldalor.pro.core.common.ApiResult
import com.teldalor.pro.core.datastore.InMemoryAuthSessionStore
import com.teldalor.pro.core.datastore.SessionManager
import com.teldalor.pro.core.network.GatewayConfig
import com.teldalor.pro.data.mapper.toFeedbackOperationResult
import com.teldalor.pro.data.mapper.toFeedbackPageResult
import com.teldalor.pro.di.AppServices
import com.teldalor.pro.domain.model.AccountConsent
import com.teldalor.pro.domain.model.FeedbackDraft
import com.teldalor.pro.domain.model.FeedbackListQuery
import com.teldalor.pro.domain.model.FeedbackType
import com.teldalor.pro.domain.model.FeedbackUpload
import com.teldalor.pro.presentation.screen.auth.signInThroughLoginPage
import com.teldalor.stub.proserver.RunningProServer
import com.teldalor.stub.proserver.startProServer
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import strings.AppStrings

/** The feedback jobs through the real view models and DefaultFeedbackRepository against the stand-in server. */
@OptIn(ExperimentalCoroutinesApi::class)
class FeedbackJobsTest {
    /**
     * A new server is started for each test in start and stopped in stop.
     */
    private lateinit var server: RunningProServer
    private lateinit var services: AppServices
    /**
     * This is a getter and not a stored value because services is only assigned in start, and
     * reading a lateinit before then throws.
     */
    private val repository get() = services.feedbackRepository

    @BeforeTest
    fun start() {
        // This is set before any view model exists, so coroutines dispatched to Main start at once
        // in the calling thread and need no UI loop.
        Dispatchers.setMain(Dispatchers.Unconfined)
        server = startProServer()
        services = AppServices(MapSettings(), config = GatewayConfig(server.baseUrl))
        // Gives SessionManager an empty in-memory store for each test, so signIn starts from no
        // session.
        SessionManager.initialize(InMemoryAuthSessionStore())
    }

    @AfterTest
    fun stop() {
        server.stop()
        Dispatchers.resetMain()
    }

    /**
     * Caps a wait at 10_000 ms. withTimeout throws when block does not finish in time, which fails
     * the test rather than blocking runBlocking.
     */
    private suspend fun <T> within(block: suspend () -> T): T = withTimeout(10_000) { block() }

    /**
     * Registers with every consent accepted, signs in through the login page helper, then waits
     * for SessionManager to publish a non-null session and returns its access token. The !! only
     * runs after first has matched a non-null value.
     */
    private suspend fun signIn(): String {
        val consent = AccountConsent(accepted = true, crossBorderAccepted = true, adultConfirmed = true, locale = "en")
        services.authRepository.register("Ada", "ada@example.com", "secret-pass", consent)
        signInThroughLoginPage(services.authRepository, "ada@example.com", "secret-pass")
        return within { SessionManager.session.first { it != null } }!!.accessToken
    }

    /**
     * Submits straight through the repository, without a view model, and returns the Success
     * payload, which the tests use as the ticket uuid. The cast throws if the server refuses,
     * which fails the caller.
     */
    private suspend fun submit(token: String, type: FeedbackType = FeedbackType.Bug, platform: String = "linux") =
        (repository.submit(FeedbackDraft("Crash on start", type, null, null, "1.0", platform), token) as ApiResult.Success).data

    /**
     * Calls submit and returns the first state whose isSubmitting is false.
     */
    private suspend fun FeedbackViewModel.submitted(): FeedbackFormUiState {
        submit()
        return within { state.first { !it.isSubmitting } }
    }

    @Test
    fun signedOutTicketIsSubmittedAndEmptyContentIsRefusedByThePage() = runBlocking<Unit> {
        val form = FeedbackViewModel(repository)
        // Waits for the categories to load, because the category pick below calls first() on that
        // list, and first() throws on an empty list.
        within { form.state.first { it.categories.isNotEmpty() } }
        // With no content yet, the first submit is refused on the page with
        // ui_feedback_content_required.
        assertEquals(AppStrings.ui_feedback_content_required, form.submitted().errorMessage)
        form.onTypeChange(FeedbackType.Suggestion)
        form.onCategoryChange(form.state.value.categories.first().key)
        form.onContentChange("Dark mode, please")
        form.onContactChange("ada@example.com")
        val done = form.submitted()
        // A signed-out ticket still gets a uuid with no error, and isSignedIn stays false.
        assertTrue(done.submittedUuid != null && done.errorMessage == null && !done.isSignedIn)
    }

    @Test
    fun signedInTicketCarriesItsAttachmentsAndARefusedTypeIsNotUploaded() = runBlocking<Unit> {
        val form = FeedbackViewModel(repository)
        val token = signIn()
        // The form is not told about the sign-in directly, so the test waits until its state
        // reports isSignedIn.
        within { form.state.first { it.isSignedIn } }
        form.onContentChange("Sync stops")
        form.addAttachment(FeedbackUpload("screen.png", byteArrayOf(1, 2)))
        form.addAttachment(FeedbackUpload("log.txt", "trace".toByteArray()))
        // The tool.exe extension is refused, while the png and txt files are accepted.
        form.addAttachment(FeedbackUpload("tool.exe", byteArrayOf(3)))
        val done = form.submitted()
        // The ticket is still created, since submittedUuid is read below, but the refused
        // attachment shows up as the form's error message.
        assertEquals(AppStrings.ui_feedback_attachment_type_unsupported, done.errorMessage)
        val ticket = (repository.detail(done.submittedUuid!!, token) as ApiResult.Success).data
        // Only the two accepted files reach the server, in the order they were added.
        assertEquals(listOf("screen.png", "log.txt"), ticket.attachments.map { it.fileName })
    }

    @Test
    fun ticketListIsPagedAndFiltered() = runBlocking<Unit> {
        val token = signIn()
        // 21 bug tickets plus 2 windows suggestions make 23 in all. The first page of 20 leaves 3
        // for loadMore.
        repeat(21) { submit(token) }
        repeat(2) { submit(token, FeedbackType.Suggestion, "windows") }
        val list = FeedbackTicketListViewModel(repository)
        list.refresh()
        assertEquals(20, within { list.state.first { !it.isLoading } }.items.size)
        list.loadMore()
        // The check needs more than 20 items, not just isLoadingMore being false, because a state
        // from before loadMore would already pass that test.
        val all = within { list.state.first { !it.isLoadingMore && it.items.size > 20 } }
        // total counts all 23 tickets, and hasMore turns false once every one of them is loaded.
        assertEquals(23, all.total)
        assertFalse(all.hasMore)
        // The type and platform filters together match only the 2 suggestions submitted from
        // windows.
        list.updateFilter(FeedbackTicketFilterSelection(type = "suggestion", platform = "windows"))
        assertEquals(2, within { list.state.first { !it.isLoading } }.items.size)
        // An end time of epoch second 1 lies before any ticket was created, so total drops to 0.
        list.updateFilter(FeedbackTicketFilterSelection(endTimeEpochSeconds = 1))
        assertEquals(0, within { list.state.first { !it.isLoading } }.total)
    }

    @Test
    fun detailOperationsChangeTheTicketUntilItIsWithdrawnAndDeleted() = runBlocking<Unit> {
        val token = signIn()
        val uuid = submit(token)
        val detail = FeedbackTicketDetailViewModel(uuid, repository)
        // Waits for a loaded, idle ticket that also passes check. Waiting on the expected change,
        // and not just idleness, keeps a state from before the operation from satisfying the wait.
        suspend fun settled(check: (FeedbackTicketDetailUiState) -> Boolean = { true }) =
            within { detail.state.first { it.ticket != null && !it.isBusy && !it.isLoading && check(it) } }
        // The collector starts UNDISPATCHED, so first is already waiting on effect when load emits
        // Changed.
        val read = async(start = CoroutineStart.UNDISPATCHED) { detail.effect.first() }
        detail.load()
        assertEquals(FeedbackDetailEffect.Changed, within { read.await() })
        // Loading the detail marks the ticket as read, and the list endpoint then reports unread
        // as false.
        assertFalse((repository.list(FeedbackListQuery(), token) as ApiResult.Success).data.items.single().unread)

        detail.onEditContentChange("Crash on every start")
        detail.update()
        settled { it.ticket?.content == "Crash on every start" }
        detail.onSupplementContentChange("Since 1.0")
        detail.supplement()
        settled { it.ticket?.supplements?.size == 1 }

        // The 200_000 bytes hold it.toByte(), which cycles through 0..127 and -128..-1 every 256
        // bytes. This lets the comparison catch reordered or truncated data.
        val bytes = ByteArray(200_000) { it.toByte() }
        detail.upload(FeedbackUpload("dump.zip", bytes))
        val attachment = settled { it.ticket?.attachments?.size == 1 }.ticket!!.attachments.single()
        val file = File.createTempFile("dump", ".zip").apply { deleteOnExit() }
        // The download writes into the temp file, and the Completed phase is the signal that the
        // file can be read.
        detail.download(attachment.uuid, file)
        settled { it.attachmentTransfer?.phase == FeedbackAttachmentTransferPhase.Completed }
        assertContentEquals(bytes, file.readBytes())
        detail.deleteAttachment(attachment.uuid)
        settled { it.ticket?.attachments?.isEmpty() == true }

        detail.onWithdrawalReasonChange("Solved")
        detail.withdraw()
        settled { it.ticket?.status == "withdrawn" }
        // Once the ticket is withdrawn, an edit is refused and the server's message comes back
        // through state.message.
        detail.onEditContentChange("Changed")
        detail.update()
        assertEquals("The ticket has been withdrawn", settled { it.message != null }.message)

        // Subscribes before delete for the same reason as read above.
        val effect = async(start = CoroutineStart.UNDISPATCHED) { detail.effect.first() }
        detail.delete()
        assertEquals(FeedbackDetailEffect.Deleted, within { effect.await() })
        // After deletion, fetching the detail gives a Failure.
        assertIs<ApiResult.Failure>(repository.detail(uuid, token))
    }

    @Test
    fun uploadRefusesLargeFilesAndUnlistedExtensionsBeforeAnyRequest() = runBlocking<Unit> {
        // This is set only by the progress callback, so staying false shows that both refusals
        // happen before any bytes are sent.
        var progressed = false
        // Returns the Failure message. A Success would make the cast throw.
        suspend fun upload(name: String, size: Int) =
            (repository.upload("none", FeedbackUpload(name, ByteArray(size)), "token") { progressed = true } as ApiResult.Failure).message
        // 10 * 1024 * 1024 + 1 is 10,485,761 bytes, one byte past 10 MiB, and it is refused with
        // ui_feedback_attachment_limit.
        assertEquals(AppStrings.ui_feedback_attachment_limit, upload("big.png", 10 * 1024 * 1024 + 1))
        // A double extension such as a.tar.gz and a name with no extension are both refused as
        // unsupported.
        assertEquals(AppStrings.ui_feedback_attachment_type_unsupported, upload("a.tar.gz", 1))
        assertEquals(AppStrings.ui_feedback_attachment_type_unsupported, upload("README", 1))
        assertFalse(progressed)
    }

    @Test
    fun mappersDropRowsWithoutUuidAndReadTheOperationsSuccess() {
        // The row with an empty uuid is dropped, so only "a" remains even though total says 2.
        val page = Json.parseToJsonElement("""{"data":{"list":[{"uuid":""},{"uuid":"a","unread":true}],"total":2}}""")
        assertEquals(listOf("a"), (page.toFeedbackPageResult() as ApiResult.Success).data.items.map { it.uuid })
        // success false turns the envelope into a Failure that carries the top-level message.
        val refused = Json.parseToJsonElement("""{"message":"Locked","data":{"success":false,"status":"open"}}""")
        assertEquals("Locked", (refused.toFeedbackOperationResult() as ApiResult.Failure).message)
        // success true gives a Success with the reported status.
        val done = Json.parseToJsonElement("""{"data":{"success":true,"status":"withdrawn","version":3}}""")
        assertEquals("withdrawn", (done.toFeedbackOperationResult() as ApiResult.Success).data.status)
    }
}

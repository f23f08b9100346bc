/*
 * Composes the app's screens from its Koin graph, with the backend at BackendStub on a local port
 * and the session in a temporary encrypted file. It checks navigation, settings writes, keyword
 * lists, profile, upgrade, workspaces, coachmarks and the version notice. home restores the
 * account from sharedSettings, can sign in with the mailed code and set a plan, and only then
 * composes. So the screen opens in the account state the test asks for. Writes made through the
 * screen are checked by reading settings flows until they hold the value. Each test gets its own
 * graph and stub, closed by stop.
 */
package app.analytics

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.compose.KoinIsolatedContext
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import stub.BackendStub

/** DataStore allows one instance per file in a process, so every test shares this one. */
internal val sharedSettings by lazy { SettingsRepository(AppContext()) }

/** The home screen with the app's Koin graph, against the backend stand-in. */
@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    private val mails = LinkedBlockingQueue<String>()
    /**
     * Each message the stub mails is queued; home signs in with the text after its last space.
     */
    private val stub = BackendStub { mails.add(it) }
    /**
     * start returns the port the URL is built from.
     */
    private val url = "http://127.0.0.1:${stub.start()}"
    /**
     * Created then deleted, so the store starts from a path that does not exist, with a fixed
     * 32-byte key.
     */
    private val store = SessionStore(File.createTempFile("session", ".enc").apply { delete() }) { ByteArray(32) { 7 } }
    /**
     * The extra module is listed last, so with Koin's default override its four definitions
     * replace the app's for those types.
     */
    private val koin = koinApplication {
        modules(
            AppModules.koinModules + module {
                single { sharedSettings }
                single { BackendClient(url) }
                // Account and auth share one store, so a sign-in through auth is what accounts
                // reads.
                single { AccountRepository(getKoin(), get(), store) }
                single { AuthRepository(get(), get(), store) }
            },
        )
    }
    private val accounts = koin.koin.get<AccountRepository>()

    @AfterTest
    fun stop() {
        // Closes the graph, then the stub.
        koin.close()
        stub.stop()
    }

    /** Composes the window's content as a guest, optionally signed in as [email] on [plan]. */
    private fun home(email: String? = null, plan: String? = null, block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        // All account work ends before setContent, so the first composition sees the final account
        // and plan.
        runBlocking {
            accounts.restore(sharedSettings, sharedSettings)
            if (email != null) {
                val auth = koin.koin.get<AuthRepository>()
                auth.sendOtp(email)
                auth.verifyOtp(email, mails.poll(10, TimeUnit.SECONDS)!!.substringAfterLast(' '))
                // reloadAccount picks up the plan just set at the stub.
                plan?.let { stub.setPlan(email, it); accounts.reloadAccount() }
            }
        }
        // RootContent's notification callback is ignored here.
        setContent { KoinIsolatedContext(koin) { WindowFrame { RootContent { _, _ -> } } } }
        block()
    }

    private fun ComposeUiTest.await(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()

    /**
     * Asserts that no node has exactly this text, naming the text on failure.
     */
    private fun ComposeUiTest.missing(text: String) = assertEquals(0, onAllNodesWithText(text).fetchSemanticsNodes().size, text)

    /** Waits for the settings file to hold [value] in [flow], running the screen's writes meanwhile. */
    private fun <T> ComposeUiTest.awaitValue(flow: Flow<T>, value: T) = waitUntil(timeoutMillis = 10_000) { runBlocking { flow.first() } == value }

    @Test
    fun `each route opens its screen, gated by account and plan`() {
        home {
            // A guest sees neither Profile nor Keywords.
            missing("Profile")
            missing("Keywords")
            click("History")
            await("Not available yet")
            click("Settings")
            // Choose model opens a subpage; its back button returns to settings.
            click("Choose model")
            click("Back to settings")
            await("Notify me when a keyword is said")
        }
        // Signed in on Free: Profile shows, Keywords stays hidden.
        home("free@example.com") {
            missing("Keywords")
            click("Profile")
            await("Plan: Free")
        }
        // Pro: Upgrade hidden, Keywords shown and empty.
        home("pro@example.com", "Pro") {
            missing("Upgrade")
            click("Keywords")
            await("No keyword lists yet.")
        }
    }

    @Test
    fun `settings and the model choice are written to the settings file`() = home {
        click("Settings")
        // The languages come from the backend into the cache, which the pickers offer.
        waitUntil(timeoutMillis = 10_000) { runBlocking { sharedSettings.languagesFlow.first() }.isNotEmpty() }
        // Reads the current value and expects the click to flip it, whatever earlier tests left.
        val notify = runBlocking { sharedSettings.keywordNotificationsFlow.first() }
        click("Notify me when a keyword is said")
        awaitValue(sharedSettings.keywordNotificationsFlow, !notify)
        // More than one node can read Spoken language; the first opens the picker.
        onAllNodesWithText("Spoken language")[0].performClick()
        click("German")
        awaitValue(sharedSettings.contextSummaryLanguageFlow, "de")
        click("Choose model")
        click("small")
        awaitValue(sharedSettings.selectedWhisperModelFlow, "small")
        // Clearing writes null.
        click("Clear choice")
        awaitValue(sharedSettings.selectedWhisperModelFlow, null)
    }

    @Test
    fun `keyword lists are kept by the backend, an empty field says so`() = home("kw@example.com", "Pro") {
        click("Keywords")
        click("Create list")
        // An empty name only prompts; no list is created.
        await("Enter a name for the list.")
        onNodeWithText("New list name").performTextInput("Clients")
        click("Create list")
        await("No keywords yet.")
        click("Add keyword")
        // Likewise an empty keyword only prompts.
        await("Enter a keyword.")
        onNodeWithText("Keyword").performTextInput("pricing")
        click("Add keyword")
        await("pricing")
        // Opened again, the screen reads the lists back from the backend.
        click("Settings")
        click("Keywords")
        await("pricing")
    }

    @Test
    fun `profile opens the subscription page, cancels honestly and signs out`() = home("pay@example.com") {
        click("Profile")
        click("Manage subscription")
        await("The subscription page opened in your browser.")
        click("Cancel subscription")
        // Free has nothing to cancel.
        await("There is no paid subscription to cancel.")
        // The plan changes only at the stub; the second cancel sees Pro.
        stub.setPlan("pay@example.com", "Pro")
        click("Cancel subscription")
        await("Your subscription is cancelled; it ends on")
        click("Sign out of this account")
        await("Sign in")
    }

    @Test
    fun `upgrade rejects the discount code, checkout leaves the plan unpaid and the poll ends`() = home("up@example.com") {
        click("Profile")
        click("Upgrade plan")
        click("Apply")
        await("Enter a discount code.")
        onNodeWithText("Discount code").performTextInput("SPRING")
        click("Apply")
        await("This discount code is not valid.")
        click("Continue to checkout")
        await("Finish the payment in your browser")
        // The poll's 30 tries, 3 s apart, in the test clock; each reload reaches the stand-in.
        repeat(45) {
            mainClock.advanceTimeBy(3_000)
            Thread.sleep(200)
        }
        // Still Free: the stub's plan never changed during the poll.
        assertEquals(Plan.Free, accounts.userAccount.value!!.plan)
        // Once the poll has ended, a plan change is no longer picked up.
        stub.setPlan("up@example.com", "Pro")
        // Five more rounds after the change: a running poll would have picked up Pro.
        repeat(5) {
            mainClock.advanceTimeBy(3_000)
            Thread.sleep(200)
        }
        assertEquals(Plan.Free, accounts.userAccount.value!!.plan)
    }

    @Test
    fun `a paying account's plan change is scheduled for the end of the cycle`() = home("chg@example.com", "Pro") {
        click("Profile")
        click("Change plan")
        click("Switch plan")
        await("Your plan changes to Business on")
    }

    @Test
    fun `the workspace panel caches the backend's list, keeps the choice and holds the navigation`() = home("ws@example.com") {
        click("Workspace")
        await("Personal")
        // History stays disabled while the panel is open.
        onNodeWithText("History").assertIsNotEnabled()
        // The stub names the personal workspace ws- plus the user's id.
        val id = "ws-" + accounts.userAccount.value!!.id
        // The backend's list is cached in the settings file.
        awaitValue(sharedSettings.workspacesFlow, listOf(ai.garvozo.WorkspaceDto(id, "Personal")))
        click("Personal")
        awaitValue(sharedSettings.activeWorkspaceIdFlow, id)
        click("Close")
        waitForIdle()
        // Enabled again once the panel closes.
        onNodeWithText("History").assertIsEnabled()
    }

    @Test
    fun `coachmarks show one at a time while due, and a dismissed one never again`() = runComposeUiTest {
        // Compose state, so setting these from the test recomposes the content.
        var due by mutableStateOf(false)
        var composed by mutableStateOf(true)
        setContent {
            KoinIsolatedContext(koin) {
                if (composed) {
                    // One host for both coachmarks: it shows at most one at a time.
                    val host = rememberCoachmarkHost()
                    Coachmark(rememberCoachmark("test_a", true, due, host)) { Text("Hint A") }
                    Coachmark(rememberCoachmark("test_b", true, due, host)) { Text("Hint B") }
                    CoachmarkHost(host)
                }
            }
        }
        waitForIdle()
        missing("Hint A")
        due = true
        await("Hint A")
        missing("Hint B")
        // Clicking a hint dismisses it, and the host moves on to the next.
        click("Hint A")
        await("Hint B")
        // The dismissal is recorded in completedToursFlow.
        waitUntil(timeoutMillis = 10_000) { "test_a" in runBlocking { sharedSettings.completedToursFlow.first() } }
        // Composed anew, as after a restart: the dismissed one stays away.
        composed = false
        waitForIdle()
        composed = true
        await("Hint B")
        missing("Hint A")
    }

    @Test
    fun `a newer version shows over the screen until dismissed`() = runComposeUiTest {
        // Set before checkVersion so the check sees 99.0.0.
        stub.latestVersion = "99.0.0"
        runBlocking { koin.koin.get<AppStateHolder>().checkVersion() }
        // Only StatusOverlay is composed.
        setContent { KoinIsolatedContext(koin) { StatusOverlay() } }
        await("Version 99.0.0 is available")
        click("Dismiss")
        // Dismiss removes the notice.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Dismiss").fetchSemanticsNodes().isEmpty() }
    }
}

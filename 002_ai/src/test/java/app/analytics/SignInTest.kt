/*
 * Drives the app's real sign-in classes against a BackendStub on a free loopback port, covering
 * email codes, OAuth, session restore, sign-out and account reloads. The stub's "mail" lines go
 * into a blocking queue, and tests read the one-time codes from there. AuthViewModel runs on its
 * own scope, and AuthRepository and AccountRepository share one SessionStore. The fields build in
 * order: the stub starts, its port forms the URL, and only then are the clients made. Each test
 * then runs intents or repository calls and awaits UI states, events or account state.
 */
package app.analytics

import ai.garvozo.auth.AuthApiException
import ai.garvozo.auth.OAuthCallbackException
import ai.garvozo.auth.OAuthLoopbackException
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.auth_error_invalid_email
import garvozo.composeapp.generated.resources.auth_error_otp_invalid
import garvozo.composeapp.generated.resources.auth_error_otp_too_short
import garvozo.composeapp.generated.resources.auth_error_rate_limit
import io.ktor.http.HttpMethod
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import stub.BackendStub

/** Sign-in, the session and the account, through the app's classes against the backend stand-in. */
class SignInTest {
    /**
     * Holds mailed lines in send order, so every send's line must be taken before a later send's
     * line can be read.
     */
    private val mails = LinkedBlockingQueue<String>()
    private val stub = BackendStub { mails.add(it) }
    /**
     * start() binds port 0 to any free port and returns the real one, so this must run before any
     * BackendClient below is built.
     */
    private val url = "http://127.0.0.1:${stub.start()}"
    private val koin = koinApplication { modules(module { single { sharedSettings } }) }.koin
    /**
     * The temp file is deleted so the store starts with no saved session. The key lambda returns
     * the same bytes on every call, so a second repository on this store can read what the first
     * saved.
     */
    private val store = SessionStore(File.createTempFile("session", ".enc").apply { delete() }) { ByteArray(32) { 7 } }
    private val accounts = AccountRepository(koin, BackendClient(url), store)
    private val auth = AuthRepository(BackendClient(url), accounts, store)
    /**
     * Cancelled after each test so the view model's coroutines stop before the server does.
     */
    private val vmScope = CoroutineScope(Dispatchers.Default)
    private val vm = AuthViewModel(auth, vmScope)

    @AfterTest
    fun stop() {
        vmScope.cancel()
        stub.stop()
    }

    /** The code the stand-in "mailed" to [email]. */
    private fun mailedCode(email: String): String {
        // Waits up to 10 s for a line; none fails the test with "no mail".
        val line = mails.poll(10, TimeUnit.SECONDS) ?: error("no mail")
        assertTrue(line.startsWith("OTP for $email: "), line)
        return line.substringAfterLast(' ')
    }

    /**
     * Blocks until some uiState emission passes check, failing after 15 s.
     */
    private fun awaitUi(check: (AuthUiState) -> Boolean) = runBlocking { withTimeout(15.seconds) { vm.uiState.first(check) } }

    /**
     * Throws, and so fails the test, unless the account state is Active.
     */
    private fun signedInEmail() = (accounts.state.value as AccountState.Active).session.account.email

    /**
     * Signs in through AuthRepository directly, skipping the view model.
     */
    private suspend fun signInByEmail(email: String) {
        auth.sendOtp(email)
        auth.verifyOtp(email, mailedCode(email))
    }

    @Test
    fun `email sign-in sends a code, verifies it and loads the account`() = runBlocking {
        vm.onIntent(AuthIntent.SetEmail("ana@example.com"))
        vm.onIntent(AuthIntent.SendCode)
        val code = mailedCode("ana@example.com")
        awaitUi { it.otp.otpSent }
        vm.onIntent(AuthIntent.SetCode(code))
        vm.onIntent(AuthIntent.VerifyCode)
        assertEquals(AuthEvent.NavigateHome, withTimeout(15.seconds) { vm.eventFlow.first() })
        assertEquals("ana@example.com", signedInEmail())
        val account = accounts.userAccount.value!!
        // The stub keeps new accounts on Free with 120 credits, unpaid: 120 / 2 credits a minute
        // gives 60 stream minutes.
        assertEquals(Plan.Free, account.plan)
        assertEquals("unpaid", account.credits.status)
        assertEquals(60, account.estimates.streamMinutes)
    }

    @Test
    fun `each email failure shows its own message and resend counts down`() {
        vm.onIntent(AuthIntent.SetEmail("ana@nowhere"))
        vm.onIntent(AuthIntent.SendCode)
        // Read at once, without awaiting, so the address is expected to be rejected before any
        // request: "nowhere" has no dot.
        assertEquals(Res.string.auth_error_invalid_email, vm.uiState.value.error)

        vm.onIntent(AuthIntent.SetEmail("bo@example.com"))
        vm.onIntent(AuthIntent.SendCode)
        val code = mailedCode("bo@example.com")
        awaitUi { it.otp.otpSent }
        // Counting down from 60, once a second.
        awaitUi { it.otp.secondsRemaining in 1..59 }
        vm.onIntent(AuthIntent.SetCode("123"))
        vm.onIntent(AuthIntent.VerifyCode)
        // Also read at once: a three-digit code is refused locally.
        assertEquals(Res.string.auth_error_otp_too_short, vm.uiState.value.otp.error)
        // Picks a six-digit code sure to differ from the mailed one; the stub keeps the pending
        // code after a wrong guess.
        vm.onIntent(AuthIntent.SetCode(if (code == "000000") "111111" else "000000"))
        vm.onIntent(AuthIntent.VerifyCode)
        awaitUi { it.otp.error == Res.string.auth_error_otp_invalid }

        // The stand-in takes three sends to one address; the fourth is refused.
        repeat(2) {
            vm.onIntent(AuthIntent.ResendCode)
            // Each resend's mail is taken so the queue stays in step.
            mailedCode("bo@example.com")
            // Waits for the send to finish so the next resend does not overlap it.
            awaitUi { !it.otp.isSending }
        }
        vm.onIntent(AuthIntent.ResendCode)
        awaitUi { it.otp.error == Res.string.auth_error_rate_limit }
    }

    @Test
    fun `OAuth signs in with each provider through the browser stand-in`() {
        for ((intent, provider) in listOf(AuthIntent.GoogleSignIn to "google", AuthIntent.AppleSignIn to "apple", AuthIntent.MicrosoftSignIn to "microsoft")) {
            vm.onIntent(intent)
            assertEquals(AuthEvent.NavigateHome, runBlocking { withTimeout(30.seconds) { vm.eventFlow.first() } })
            assertEquals("$provider.user@example.com", signedInEmail())
            // Signed out so the next provider's sign-in starts from no session.
            runBlocking { accounts.signOut() }
        }
    }

    @Test
    fun `a forged state and a provider error fail at the callback`() = runBlocking {
        val pkce = createPkce()
        val forged = assertFailsWith<OAuthLoopbackException> {
            // The stub echoes the state parameter back unchanged, so the callback receives
            // "forged" instead of the state that was sent.
            login("google", url, pkce, 30.seconds, null) { openUrl(it.replace(pkce.state, "forged")) }
        }
        val refused = assertFailsWith<OAuthLoopbackException> {
            // The stub passes an error parameter on to the callback in place of a code.
            login("google", url, pkce, 30.seconds, null) { openUrl("$it&error=access_denied") }
        }
        for ((e, message) in listOf(forged to "state mismatch", refused to "access_denied")) {
            assertEquals(AuthPhase.AWAIT_CALLBACK, failedPhase(e))
            assertIs<OAuthCallbackException>(e.cause)
            assertTrue(message in e.cause!!.message!!, e.cause!!.message)
        }
    }

    @Test
    fun `the session survives a restart and sign-out returns to guest, with no workspace chosen`(): Unit = runBlocking {
        signInByEmail("cy@example.com")
        // A new repository on the same koin and store acts as an app restart; restore reads the
        // saved session.
        val restarted = AccountRepository(koin, BackendClient(url), store)
        restarted.restore(sharedSettings, sharedSettings)
        assertEquals("cy@example.com", (restarted.state.value as AccountState.Active).session.account.email)
        assertEquals("cy@example.com", restarted.userAccount.value!!.email)
        val token = (restarted.state.value as AccountState.Active).session.accessToken
        // A workspace is chosen first, so the sign-out is seen to clear it.
        sharedSettings.setActiveWorkspaceId("ws-1")

        restarted.signOut()
        assertEquals(AccountState.Inactive, restarted.state.value)
        assertEquals(null, sharedSettings.activeWorkspaceIdFlow.first())
        assertEquals(null, restarted.sessionScope.value)
        assertEquals(null, store.load())
        val old = BackendClient(url).apply { this.token = token }
        // The stub refuses a signed-out token with 401; the client is expected to raise
        // InvalidGrant for it.
        assertFailsWith<AuthApiException.InvalidGrant> { old.request(HttpMethod.Get, "/account") }
    }

    @Test
    fun `the account is read from the stand-in and reloaded`() = runBlocking {
        signInByEmail("di@example.com")
        // Free's monthly 120 credits, none spent yet.
        assertEquals(120, accounts.userAccount.value!!.credits.balance)
        stub.setPlan("di@example.com", "Pro")
        // userAccount keeps the old plan until this reload fetches /account again; Pro grants
        // 3000.
        accounts.reloadAccount()
        assertEquals(Plan.Pro, accounts.userAccount.value!!.plan)
        assertEquals(3000, accounts.userAccount.value!!.credits.balance)
    }
}

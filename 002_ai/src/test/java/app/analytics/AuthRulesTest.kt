/*
 * Tests the rules sign-in relies on. ErrorClassifier maps exceptions to AuthErrorKind, including
 * wrapped I/O failures. login, given a launcher that requests its loopback callback directly,
 * checks state, code and errors and reports the failing phase. buildAuthorizeUrl and parseQuery
 * round-trip parameters. SessionStore encrypts the session with a supplied key and turns key or
 * file failures into SessionPersistenceException.
 */
package app.analytics

import ai.garvozo.auth.AuthApiException
import ai.garvozo.auth.OAuthLoopbackException
import ai.garvozo.auth.SessionPersistenceException
import ai.garvozo.data.KeyVaultUnavailableException
import io.ktor.http.HttpMethod
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/** The rules sign-in rests on: error kinds, the callback's checks, the authorize URL, the session file. */
class AuthRulesTest {
    @Test
    fun `failures sort into their kinds, transport failures into Network`() = runBlocking {
        val kinds = mapOf(
            AuthApiException.Network() to AuthErrorKind.Network,
            AuthApiException.RateLimited() to AuthErrorKind.RateLimit,
            AuthApiException.OtpRejected() to AuthErrorKind.OtpRejected,
            AuthApiException.InvalidGrant() to AuthErrorKind.OtpRejected,
            AuthApiException.ServerError() to AuthErrorKind.Unknown,
            AuthApiException.Unknown() to AuthErrorKind.Unknown,
            IllegalStateException("wrapped", IOException("reset")) to AuthErrorKind.Network,
            IllegalStateException("bug") to AuthErrorKind.Unknown,
        )
        // The exception's text is the failure message, so a mismatch names the case.
        kinds.forEach { (e, kind) -> assertEquals(kind, ErrorClassifier.classify(e), e.toString()) }
        // The socket is closed right away, so its port is expected to refuse connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        // A refused connection surfaces as AuthApiException.Network.
        val e = assertFailsWith<AuthApiException.Network> { BackendClient("http://127.0.0.1:$closedPort").request(HttpMethod.Get, "/account") }
        assertEquals(AuthErrorKind.Network, ErrorClassifier.classify(e))
    }

    @Test
    fun `the callback skips unrelated requests, then checks error, state and code`() = runBlocking {
        val pkce = createPkce()
        // Sends each query to the callback in turn, as a browser would, and returns what login made of it.
        suspend fun callback(vararg queries: String, timeout: Duration = 10.seconds) = runCatching {
            // The launcher gets the authorize URL; instead of opening a browser, it sends each
            // query to the redirect from another thread so login can keep listening.
            login("google", "http://127.0.0.1:9", pkce, timeout, null) { url ->
                val redirect = parseQuery(url).getValue("redirect")
                // Requests are made in order, and a failure of one is ignored.
                thread { queries.forEach { q -> runCatching { URI("$redirect?$q").toURL().readText() } } }
            }
        }
        // A request without state or code is skipped, and the next one's code is returned.
        assertEquals("abc", callback("unrelated=1", "state=${pkce.state}&code=abc").getOrThrow().code)
        // An empty code is accepted as an empty string.
        assertEquals("", callback("state=${pkce.state}&code=").getOrThrow().code)
        val failures = mapOf(
            "error=access_denied&error_description=denied" to "returned an error: access_denied denied",
            "state=other&code=abc" to "state mismatch",
            "state=${pkce.state}" to "without an authorization code",
        )
        failures.forEach { (query, message) ->
            val e = assertIs<OAuthLoopbackException>(callback(query).exceptionOrNull())
            // Each failure is wrapped with the AWAIT_CALLBACK phase, and its cause's message
            // contains the listed text.
            assertEquals(AuthPhase.AWAIT_CALLBACK, e.phase)
            assertTrue(message in e.cause!!.message!!, e.cause!!.message)
        }
        // With no request sent, the 300 ms timeout ends login with a SocketTimeoutException cause.
        val timedOut = assertIs<OAuthLoopbackException>(callback(timeout = 300.milliseconds).exceptionOrNull())
        assertIs<SocketTimeoutException>(timedOut.cause)
        val noBrowser = runCatching { login("google", "http://127.0.0.1:9", pkce, 1.seconds, null) { error("no launcher") } }
        // A launcher that throws is reported as the OPEN_BROWSER phase.
        assertEquals(AuthPhase.OPEN_BROWSER, failedPhase(noBrowser.exceptionOrNull()!!))
    }

    @Test
    fun `the authorize URL parses back and parseQuery keeps its forms`() {
        // A space and an ampersand check that values are encoded and decoded back.
        val pkce = PkceCodes("verifier", "chal lenge", "st&te")
        val url = buildAuthorizeUrl("http://host/", "google", "http://127.0.0.1:5/callback", pkce, "pt-BR")
        assertTrue(url.startsWith("http://host/auth/authorize?"), url)
        val expected = mapOf(
            "provider" to "google", "redirect" to "http://127.0.0.1:5/callback", "code_challenge" to "chal lenge",
            "code_challenge_method" to "S256", "state" to "st&te", "locale" to "pt-BR",
        )
        assertEquals(expected, parseQuery(url))
        // A blank locale is left out of the URL.
        assertFalse("locale" in parseQuery(buildAuthorizeUrl("http://host", "google", "r", pkce, "  ")))
        // The value runs from the first '=', a key without '=' maps to "", pairs with an empty key
        // and empty pairs are dropped, a repeated key keeps its last value, '+' becomes a space,
        // and a malformed escape stays as written.
        assertEquals(
            mapOf("a" to "b=c", "flag" to "", "k" to "2", "sp" to "x y", "bad" to "%zz"),
            parseQuery("/p?a=b=c&flag&=x&&k=1&k=2&sp=x+y&bad=%zz"),
        )
        // A path without '?' gives an empty map.
        assertEquals(emptyMap(), parseQuery("/no-query"))
    }

    @Test
    fun `the session file is encrypted, read back with its key only, and a failed save is reported`() {
        val file = File.createTempFile("session", ".enc")
        val session = AuthSession(AccountSession("u1", "ana@example.com"), "token-1")
        val store = SessionStore(file) { ByteArray(32) { 1 } }
        store.save(session)
        // ISO-8859-1 maps each byte to one character, so the raw file is searched for the plain
        // token.
        assertFalse("token-1" in file.readText(Charsets.ISO_8859_1))
        assertEquals(session, store.load())
        // A different key makes load return null instead of throwing.
        assertEquals(null, SessionStore(file) { ByteArray(32) { 2 } }.load())
        // A key supplier that throws makes save fail with SessionPersistenceException.
        assertFailsWith<SessionPersistenceException> { SessionStore(file) { throw KeyVaultUnavailableException("locked") }.save(session) }
        // A path under a regular file cannot be written, and save reports it the same way.
        assertFailsWith<SessionPersistenceException> { SessionStore(File(file, "child")) { ByteArray(32) }.save(session) }
        file.delete()
    }
}

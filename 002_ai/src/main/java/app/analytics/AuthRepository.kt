package app.analytics

import ai.garvozo.auth.AuthApiException
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import java.util.Locale
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Signs in against the backend: OAuth through the browser, or a code sent by email. A session
 * is saved encrypted in [store] and handed to [accounts], which makes it the signed-in one.
 * Failures come as [AuthApiException]s (a save that fails as SessionPersistenceException).
 */
class AuthRepository(
    private val api: BackendClient,
    private val accounts: AccountRepository,
    private val store: SessionStore = SessionStore(),
) {
    suspend fun signInWithGoogle() = oauth("google")

    suspend fun signInWithApple() = oauth("apple")

    suspend fun signInWithMicrosoft() = oauth("microsoft")

    /** The signed-in session once the account side has taken it, or null after a short wait. */
    suspend fun awaitSession(): AuthSession? = withTimeoutOrNull(10.seconds) {
        // Returns the session of the first Active state, which may be one that was already active
        // before this sign-in.
        accounts.state.filterIsInstance<AccountState.Active>().first().session
    }

    suspend fun sendOtp(email: String) {
        api.request(HttpMethod.Post, "/auth/otp/send", mapOf("email" to email))
    }

    suspend fun verifyOtp(email: String, code: String) {
        signIn(api.request(HttpMethod.Post, "/auth/otp/verify", mapOf("email" to email, "code" to code)).body())
    }

    // The browser signs in at the provider and brings a code to the loopback callback; the code
    // and the PKCE verifier are then exchanged with the backend for a session.
    private suspend fun oauth(provider: String) {
        val pkce = createPkce()
        // A browser that cannot be opened fails the sign-in with an IllegalStateException, not an
        // AuthApiException.
        val callback = login(provider, api.baseUrl, pkce, CALLBACK_TIMEOUT, Locale.getDefault().toLanguageTag()) { url ->
            check(openUrl(url)) { "no launcher could open the browser" }
        }
        // The redirect URI has to be the one the code was issued for, since OAuth binds the code
        // exchange to it.
        val body = mapOf("code" to callback.code, "codeVerifier" to pkce.codeVerifier, "redirectUri" to callback.redirectUri)
        signIn(api.request(HttpMethod.Post, "/auth/token", body).body())
    }

    private suspend fun signIn(session: AuthSession) {
        // Saved first: when the save throws, the account is never signed in, so no session is
        // active that was not stored.
        store.save(session)
        accounts.signIn(session)
    }
}

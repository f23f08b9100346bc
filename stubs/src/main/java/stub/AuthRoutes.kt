package stub

import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject

private val emailPattern = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")
private val providers = setOf("google", "apple", "microsoft")

/** More than this many codes to one address within [SEND_WINDOW_MS] are refused with 429. */
private const val MAX_SENDS = 3
private const val SEND_WINDOW_MS = 10 * 60_000L

/** An authorization code waiting for its exchange: who signed in, the PKCE challenge, the callback. */
private class Grant(val email: String, val challenge: String, val redirect: String)

/** Sign-in: a code by email, OAuth through the authorize page and a code exchange, sign-out. */
fun Route.authRoutes(stub: BackendStub) {
    val codes = ConcurrentHashMap<String, String>()
    val sends = HashMap<String, MutableList<Long>>()
    val grants = ConcurrentHashMap<String, Grant>()
    val random = SecureRandom()

    post("/auth/otp/send") {
        val email = call.receive<JsonObject>().string("email").trim().lowercase()
        if (!emailPattern.matches(email)) return@post call.respond(HttpStatusCode.BadRequest, errorBody("invalid_email"))
        val now = System.currentTimeMillis()
        val limited = synchronized(sends) {
            val recent = sends.getOrPut(email) { mutableListOf() }.apply { removeAll { now - it > SEND_WINDOW_MS } }
            (recent.size >= MAX_SENDS).also { if (!it) recent += now }
        }
        if (limited) return@post call.respond(HttpStatusCode.TooManyRequests, errorBody("rate_limited"))
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        codes[email] = code
        stub.mail("OTP for $email: $code")
        call.respond(HttpStatusCode.NoContent)
    }

    post("/auth/otp/verify") {
        val body = call.receive<JsonObject>()
        val email = body.string("email").trim().lowercase()
        // A code signs in once; a wrong one leaves the pending code in place.
        if (!codes.remove(email, body.string("code"))) {
            return@post call.respond(HttpStatusCode.BadRequest, errorBody("otp_invalid"))
        }
        call.respond(stub.session(email))
    }

    // The provider's page: it "signs in" at once and sends the browser back to the app's callback.
    get("/auth/authorize") {
        val q = call.request.queryParameters
        val redirect = q["redirect"].orEmpty()
        val challenge = q["code_challenge"].orEmpty()
        // Only a loopback callback may receive a code, as for a desktop app.
        if (!redirect.startsWith("http://127.0.0.1:") || q["code_challenge_method"] != "S256" || challenge.isEmpty()) {
            return@get call.respond(HttpStatusCode.BadRequest, errorBody("invalid_request"))
        }
        val provider = q["provider"].orEmpty()
        val target = URLBuilder(redirect)
        // An `error` parameter, or a provider not offered here, is the provider refusing.
        val refusal = q["error"] ?: "unsupported_provider".takeIf { provider !in providers }
        if (refusal != null) {
            target.parameters.append("error", refusal)
        } else {
            val code = randomToken()
            grants[code] = Grant("$provider.user@example.com", challenge, redirect)
            target.parameters.append("code", code)
        }
        target.parameters.append("state", q["state"].orEmpty())
        call.respondRedirect(target.buildString())
    }

    post("/auth/token") {
        val body = call.receive<JsonObject>()
        // Codes are one-time: removed whether or not the exchange passes.
        val grant = grants.remove(body.string("code"))
        val digest = MessageDigest.getInstance("SHA-256").digest(body.string("codeVerifier").toByteArray())
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        if (grant == null || grant.challenge != challenge || grant.redirect != body.string("redirectUri")) {
            return@post call.respond(HttpStatusCode.BadRequest, errorBody("invalid_grant"))
        }
        call.respond(stub.session(grant.email))
    }

    post("/auth/signout") {
        call.bearer()?.let { stub.revoke(it) }
        call.respond(HttpStatusCode.NoContent)
    }
}

package app.analytics

import ai.garvozo.auth.OAuthCallbackException
import ai.garvozo.auth.OAuthLoopbackException
import io.ktor.http.encodeURLParameter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Five-minute timeout for the loopback callback wait. */
val CALLBACK_TIMEOUT: Duration = 5.minutes

private val random = SecureRandom()

/** [numBytes] random bytes as base64url, no padding. */
private fun randomToken(numBytes: Int): String {
    // The byte count sets the entropy, so 32 bytes become a 43-character base64url string once
    // padding is dropped.
    val buf = ByteArray(numBytes)
    random.nextBytes(buf)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buf)
}

/** PKCE S256: verifier + challenge + an anti-CSRF state, all 32 bytes. */
fun createPkce(): PkceCodes {
    // The 43-character verifier is within the 43–128 length range that PKCE requires, and
    // base64url output uses only unreserved characters.
    val verifier = randomToken(32)
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(verifier.toByteArray(Charsets.US_ASCII))
    // The S256 challenge is the base64url SHA-256 of the verifier's ASCII bytes. The 32-byte
    // digest also encodes to 43 characters.
    val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    val state = randomToken(32)
    return PkceCodes(codeVerifier = verifier, codeChallenge = challenge, state = state)
}

/**
 * Bind the loopback server, build the authorize URL, hand it to
 * [onOpenBrowser] (the caller opens the system browser there), then block
 * until the browser redirects back.
 *
 * Failures after the server is bound are wrapped in [OAuthLoopbackException]
 * tagged with the [AuthPhase] that failed; cancellation is rethrown as-is.
 * [locale] is forwarded as `&locale=`; blank/null omits it.
 */
suspend fun login(
    provider: String,
    baseUrl: String,
    pkce: PkceCodes,
    timeout: Duration,
    locale: String?,
    onOpenBrowser: suspend (url: String) -> Unit,
): CallbackResult = withContext(Dispatchers.IO) {
    var phase = AuthPhase.BIND
    addBreadcrumb("auth", "oauth: binding loopback callback server")
    val server = ServerSocket() // unbound; bound below on loopback
    // Bind 127.0.0.1 on a throwaway port; 0 → OS allocates.
    server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    // A socket timeout of 0 would mean waiting forever, so the value is clamped to at least 1 ms.
    // It is also capped at Int.MAX_VALUE because soTimeout takes an Int. Five minutes is 300000
    // ms, which passes unchanged.
    server.soTimeout = timeout.inWholeMilliseconds
        .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
    try {
        val port = server.localPort
        val redirectUri = "http://127.0.0.1:$port/callback"
        addBreadcrumb("auth", "oauth: callback server bound on 127.0.0.1:$port")

        phase = AuthPhase.BUILD_URL
        val authorizeUrl = buildAuthorizeUrl(baseUrl, provider, redirectUri, pkce, locale)

        phase = AuthPhase.OPEN_BROWSER
        addBreadcrumb("auth", "oauth: opening system browser")
        onOpenBrowser(authorizeUrl)

        phase = AuthPhase.AWAIT_CALLBACK
        addBreadcrumb("auth", "oauth: awaiting browser callback (timeout=$timeout)")
        // runInterruptible lets coroutine cancellation interrupt the blocking accept/read. The
        // resulting CancellationException is rethrown unwrapped by the first catch.
        val code = runInterruptible { awaitCallback(server, pkce, timeout.inWholeMilliseconds) }
        addBreadcrumb("auth", "oauth: callback received")
        CallbackResult(code = code, redirectUri = redirectUri)
    } catch (e: CancellationException) {
        // Cooperative cancellation is not a failed login: rethrow unwrapped.
        throw e
    } catch (e: Exception) {
        // Tag the failure with the phase it happened in.
        addBreadcrumb(
            "auth",
            "oauth: FAILED at phase=${phase.label}: ${e::class.simpleName}",
        )
        throw OAuthLoopbackException(phase, e)
    } finally {
        // Closing in finally releases the port on success, failure and cancellation alike. A close
        // error is swallowed so it cannot replace the real outcome.
        runCatching { server.close() }
    }
}

/**
 * Block on the first `GET /callback` request whose query carries `state` OR
 * an OAuth `error`. Any other request (no `state` and no `error`) is closed
 * unanswered and the wait goes on. A matching request gets the success page,
 * then is validated (provider error, state match, code presence) and its
 * code returned.
 */
private fun awaitCallback(server: ServerSocket, pkce: PkceCodes, timeoutMs: Long): String {
    // One deadline covers every connection, so stray requests cannot extend the total wait beyond
    // timeoutMs.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        val remaining = deadline - System.currentTimeMillis()
        if (remaining <= 0L) throw SocketTimeoutException(
            "OAuth callback wait timed out after ${timeoutMs}ms",
        )
        // The accept timeout is reset to the remaining time on each pass. This keeps the loop
        // ending near the deadline instead of after a fresh full timeout.
        server.soTimeout = remaining.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        // accept() honours soTimeout → throws on timeout
        server.accept().use { socket ->
            // Bound each read by the remaining deadline (at most 10s), so a
            // client that connects but sends nothing can't hold the loop.
            socket.soTimeout = (deadline - System.currentTimeMillis())
                .coerceIn(1L, 10_000L).toInt()
            val requestLine = try {
                // Only the request line is read; headers and body are ignored. A connection closed
                // with no data yields null, which becomes "" and matches nothing.
                socket.getInputStream().bufferedReader(Charsets.UTF_8).readLine().orEmpty()
            } catch (_: SocketTimeoutException) {
                // Per-read timeout: skip this connection, then re-check the
                // outer deadline.
                return@use
            }
            // A malformed line with no space gives an empty method and target, so the request is
            // skipped.
            val method = requestLine.substringBefore(' ', "")
            val target = requestLine.substringAfter(' ', "").substringBefore(' ')
            val path = target.substringBefore('?')
            // The target may still carry the path; parseQuery only looks past the first '?'.
            val params = parseQuery(target)
            val hasState = params.containsKey("state")
            val hasError = params.containsKey("error")
            // A request with neither state nor error is skipped; one carrying
            // either is consumed.
            if (method == "GET" && path == "/callback" && (hasState || hasError)) {
                // Answer with the success page before validating.
                val out = socket.getOutputStream()
                // The page is sent before any check, so the browser shows the same page whether
                // validation later passes or fails.
                out.write(httpResponse(successPage()).toByteArray(Charsets.UTF_8))
                out.flush()
                // A provider `error` fails the login first; then the state
                // must match and a code must be present.
                val error = params["error"]
                if (error != null) {
                    val desc = params["error_description"].orEmpty()
                    throw OAuthCallbackException(
                        "OAuth provider returned an error: $error $desc".trim(),
                    )
                }
                // A missing state compares null with pkce.state and is rejected here, covering
                // requests that carried only an error-less non-state key.
                if (params["state"] != pkce.state) {
                    throw OAuthCallbackException("OAuth callback state mismatch")
                }
                // A present but empty code ("code=") is returned as "", not rejected.
                return params["code"]
                    ?: throw OAuthCallbackException("OAuth callback arrived without an authorization code")
            }
            // Unrelated request: closed without a reply, keep waiting.
        }
    }
}

/**
 * Build the portal authorize URL. [locale] (e.g. `pt-BR`, `en-US`) is
 * forwarded as `locale`; blank/null omits it.
 */
fun buildAuthorizeUrl(
    baseUrl: String,
    provider: String,
    redirectUri: String,
    pkce: PkceCodes,
    locale: String?,
): String {
    val base = baseUrl.trimEnd('/')
    val params = buildList {
        add("provider" to provider)
        add("redirect" to redirectUri)
        add("code_challenge" to pkce.codeChallenge)
        add("code_challenge_method" to "S256")
        add("state" to pkce.state)
        // Blank locales such as "  " are dropped, not sent as an empty parameter.
        if (!locale.isNullOrBlank()) add("locale" to locale)
    }
    val query = params.joinToString("&") { (k, v) ->
        "${k.encodeURLParameter()}=${v.encodeURLParameter()}"
    }
    return "$base/auth/authorize?$query"
}

/** Parse `?a=b&c=d` (URI-component decoded) into a map; last-seen wins. */
fun parseQuery(url: String): Map<String, String> {
    // With no '?' the query is empty and an empty map is returned.
    val query = url.substringAfter('?', "")
    if (query.isEmpty()) return emptyMap()
    return query.split('&').mapNotNull { pair ->
        if (pair.isEmpty()) {
            null
        } else {
            val k = pair.substringBefore('=')
            // Only the first '=' splits a pair, so "a=b=c" maps a to "b=c". A bare "flag" maps to
            // "".
            val v = pair.substringAfter('=', "")
            // Pairs with an empty key, such as "=x", are dropped. Duplicate keys keep the last
            // value through toMap.
            if (k.isEmpty()) null else decodeComponent(k) to decodeComponent(v)
        }
    }.toMap()
}

/**
 * URLDecoder turns '+' into a space. Malformed percent escapes make it throw, and the raw text is
 * then kept.
 */
private fun decodeComponent(s: String): String =
    runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

/**
 * Success page served to the browser; it redirects to the localized
 * `auth/success` screen after one second (meta refresh plus a script).
 */
fun successPage(): String {
    // Only a Portuguese default language selects pt-BR; every other language falls back to en.
    val locale = if (Locale.getDefault().language == "pt") "pt-BR" else "en"
    val successUrl = "https://skyvale.example/$locale/auth/success/"
    return """
<!doctype html>
<html lang="$locale">
<head>
    <meta charset="utf-8">
    <title>Skyvale</title>
    <meta http-equiv="refresh" content="1;url=$successUrl">
    <style>
        html, body { height: 100%; margin: 0; }
        body {
            background: #0C0E13;
            color: #E2E5F3;
            font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Inter, sans-serif;
            display: flex;
            align-items: center;
            justify-content: center;
        }
        .card { text-align: center; }
        .dot {
            display: inline-block;
            width: 12px;
            height: 12px;
            border-radius: 50%;
            background: #AAC7FF;
            box-shadow: 0 0 16px rgba(170, 199, 255, 0.65);
            vertical-align: middle;
            margin-right: 10px;
        }
        .brand { font-weight: 700; font-size: 22px; letter-spacing: -0.4px; }
        .msg { color: #A7ABB8; margin-top: 16px; font-size: 14px; }
    </style>
</head>
<body>
    <div class="card">
        <div><span class="dot"></span><span class="brand">Skyvale</span></div>
        <p class="msg">Autenticando, redirecionando...</p>
    </div>
    <script>setTimeout(function() { window.location.href = "$successUrl"; }, 1000);</script>
</body>
</html>
""".trimIndent()
}

private fun httpResponse(body: String): String {
    // Content-Length must count UTF-8 bytes, not chars; "ã" is one char but two bytes.
    val bodyBytes = body.toByteArray(Charsets.UTF_8)
    return "HTTP/1.1 200 OK\r\n" +
        "Content-Type: text/html; charset=utf-8\r\n" +
        "Content-Length: ${bodyBytes.size}\r\n" +
        "Connection: close\r\n" +
        "\r\n" +
        body
}

/**
 * Walk an exception's cause chain (stopping at a self-referencing cause) and
 * return the phase of the first [OAuthLoopbackException] found, or `null`.
 */
fun failedPhase(e: Throwable): AuthPhase? =
    generateSequence(e) { t -> t.cause.takeIf { it !== t } }
        .filterIsInstance<OAuthLoopbackException>()
        .firstOrNull()
        ?.phase

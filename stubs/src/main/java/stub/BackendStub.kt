/*
 * Stands in for the app's backend, which cannot be had here: one small server on 127.0.0.1 that
 * serves what the app calls and does the work on what it receives, keeping its state in memory
 * (sessions are signed tokens, so they outlive a restart).
 * Sign-in is a plain stand-in: the email code (the "mail") is printed on stdout, and the OAuth
 * authorize page signs in a made-up user of the provider. Billing answers unpaid: only a test's
 * own call to [BackendStub.setPlan] gives an account a paid plan. Each area's routes live in a
 * file of their own (AuthRoutes.kt, AccountRoutes.kt, UploadRoutes.kt, LiveRoutes.kt,
 * KeywordRoutes.kt, BillingRoutes.kt, ServiceRoutes.kt).
 *
 * Run: `java -cp <stubs classpath> stub.BackendStubKt --port N` (0 = any free port); the first
 * line on stdout is the bound port.
 */
package stub

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** An account the stand-in knows; [plan] stays `Free` unless a test sets it. */
class StubAccount(val id: String, val email: String) {
    @Volatile var plan: String = "Free"

    /** Credits spent this cycle (live transcription). */
    @Volatile var used: Int = 0
}

/**
 * The stand-in server; [mail] receives the lines it "mails" (stdout when run on its own); the
 * live transcription reads its lines from [transcript] (`STUB_TRANSCRIPT` when run on its own); a
 * job moves to its next status every [jobStepMillis] (`STUB_JOB_STEP_MS`, else 3 s).
 */
class BackendStub(
    internal val transcript: File? = System.getenv("STUB_TRANSCRIPT")?.let(::File),
    val jobStepMillis: Long = System.getenv("STUB_JOB_STEP_MS")?.toLongOrNull() ?: 3_000,
    private val mail: (String) -> Unit = ::println,
) {
    private val accounts = ConcurrentHashMap<String, StubAccount>()

    /** Each account's recordings handed in (UploadRoutes.kt), by account id. */
    internal val jobs = ConcurrentHashMap<String, MutableMap<String, StubJob>>()

    /** Signed-out tokens; any other token this stand-in signed is good. */
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private var server: EmbeddedServer<*, *>? = null

    /** The versions `/version` reports: below [minimumVersion] the app is blocked, [latestVersion] is offered. */
    @Volatile var minimumVersion: String = System.getenv("GARVOZO_STUB_MINIMUM_VERSION") ?: "1.0.0"
    @Volatile var latestVersion: String = System.getenv("GARVOZO_STUB_LATEST_VERSION") ?: "1.0.0"

    /** Starts on 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(ContentNegotiation) { json() }
            install(WebSockets)
            routing {
                authRoutes(this@BackendStub)
                accountRoutes(this@BackendStub)
                uploadRoutes(this@BackendStub)
                liveRoutes(this@BackendStub)
                keywordRoutes(this@BackendStub)
                billingRoutes(this@BackendStub)
                serviceRoutes(this@BackendStub)
            }
        }.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 1000)
    }

    /** Gives [email]'s account a paid [plan] (`Pro`, `Business`); nothing here takes a payment. */
    fun setPlan(email: String, plan: String) {
        account(email).plan = plan
    }

    internal fun account(email: String): StubAccount =
        // The id follows from the email, so it stays the same across restarts.
        accounts.computeIfAbsent(email.lowercase()) { StubAccount("u" + Integer.toHexString(it.hashCode()), it) }

    internal fun mail(line: String) = mail.invoke(line)

    /** The account whose bearer token the call carries, or null. */
    internal fun caller(call: ApplicationCall): StubAccount? {
        val token = call.bearer() ?: return null
        val payload = token.substringBeforeLast('.')
        if (token in revoked || sign(payload) != token.substringAfterLast('.')) return null
        return account(String(Base64.getUrlDecoder().decode(payload)).substringBefore('|'))
    }

    internal fun revoke(token: String) {
        revoked += token
    }

    /** A new signed-in session for [email], in the form the app stores it. */
    internal fun session(email: String): JsonObject {
        val account = account(email)
        // Signed rather than stored, so a session outlives a restart of the stand-in (run.sh starts a new one).
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("${account.email}|${randomToken()}".toByteArray())
        val token = "$payload.${sign(payload)}"
        return buildJsonObject {
            putJsonObject("account") {
                put("userId", account.id)
                put("email", account.email)
            }
            put("accessToken", token)
        }
    }
}

internal fun ApplicationCall.bearer(): String? =
    request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

private fun sign(payload: String): String {
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("garvozo-stand-in".toByteArray(), "HmacSHA256")) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.toByteArray()))
}

internal fun randomToken(): String = UUID.randomUUID().toString()

/** The error envelope every failed call answers with. */
internal fun errorBody(code: String): JsonObject = buildJsonObject { put("error", code) }

internal fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
    println(BackendStub().start(port))
    Thread.currentThread().join()
}

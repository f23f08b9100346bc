package app.analytics

import ai.garvozo.auth.AuthApiException
import ai.garvozo.feature.profile.data.ServerErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import java.nio.channels.UnresolvedAddressException
import kotlinx.serialization.json.Json

/**
 * The app's client of the backend at [baseUrl]. Calls carry the signed-in session's bearer
 * [token]; a failed call is thrown as the [AuthApiException] its status and error code name.
 */
class BackendClient(val baseUrl: String = BackendConfig.baseUrl) {
    /**
     * Volatile because it is set from one coroutine and read by requests on others. While it is
     * null, calls go out without an Authorization header.
     */
    @Volatile var token: String? = null

    private val http = HttpClient(CIO) {
        // Fields the app does not model are skipped instead of failing the decode.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        // The 30 seconds cover the whole request, not just connecting.
        install(HttpTimeout) { requestTimeoutMillis = 30_000 }
        install(WebSockets)
    }

    /** Runs [block] on the live transcription's WebSocket at `/live`, opened with the [token]. */
    suspend fun live(block: suspend DefaultClientWebSocketSession.() -> Unit) =
        // ws:// from http://, wss:// from https://.
        http.webSocket(baseUrl.replaceFirst("http", "ws") + "/live", { token?.let { bearerAuth(it) } }, block)

    /**
     * Sends [body] (a map or a serializable object, as JSON, when given) to [path], with what
     * [configure] adds (headers, another body); the response of a successful call.
     */
    suspend fun request(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        val response = try {
            http.request(baseUrl + path) {
                this.method = method
                token?.let { bearerAuth(it) }
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                // Runs last, so it can override the method, headers or body set above.
                configure()
            }
        } catch (e: IOException) {
            throw AuthApiException.Network(e)
        } catch (e: UnresolvedAddressException) {
            // Not an IOException, yet a transport failure all the same (no DNS for the host).
            throw AuthApiException.Network(e)
        }
        if (response.status.isSuccess()) return response
        // A body that is not the error envelope gives null, so the status alone decides below.
        val error = runCatching { response.body<ServerErrorResponse>().error }.getOrNull()
        // Order matters: 429 wins over any error code, and 401 is InvalidGrant whatever the body
        // says. otp_invalid counts only when neither applies. Example: a 400 with no envelope
        // becomes Unknown("400 Bad Request").
        throw when {
            response.status == HttpStatusCode.TooManyRequests -> AuthApiException.RateLimited()
            response.status == HttpStatusCode.Unauthorized || error == "invalid_grant" -> AuthApiException.InvalidGrant()
            error == "otp_invalid" -> AuthApiException.OtpRejected()
            response.status.value >= 500 -> AuthApiException.ServerError()
            else -> AuthApiException.Unknown(error ?: response.status.toString())
        }
    }
}

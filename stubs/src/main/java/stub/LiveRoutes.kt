package stub

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** 16 kHz mono s16le: the bytes of one second of audio. */
private const val BYTES_PER_SECOND = 32_000

/**
 * Live transcription, a plain stand-in: it cannot recognise speech. `GET /live` (WebSocket, the
 * session's bearer token in the `Authorization` header) takes the app's StartFrame as its first
 * text frame, then binary frames of PCM (s16le, 16 kHz, mono). For each second of audio it sends
 * the next line of the stub's transcript file (`STUB_TRANSCRIPT`; `N: text` gives speaker N), and
 * once those run out a line saying how much audio arrived. Streaming costs the account its
 * `STREAM_PER_MINUTE` credits for each minute. The client ends the session by closing the socket;
 * with the StartFrame's `createSummary` the session then gets a summary, as an upload does.
 *
 * What it sends, one JSON object per text frame:
 * - `{"type":"transcript","speaker":1,"text":"..."}`, `speaker` left out when the line has none;
 * - `{"type":"keyword","speaker":1,"text":"...","keyword":"..."}` when the line contains one of
 *   the StartFrame's `keywords` (case-insensitive), after its transcript line;
 * - `{"type":"error","status":429,"error":"QUOTA_EXCEEDED","nonFatal":false}`: fatal errors
 *   (`unauthorized` 401, a bad start frame `BAD_START_FRAME` 400, `QUOTA_EXCEEDED` 429 for a plan
 *   without cloud or no credits left, `MAX_CONCURRENT_SESSIONS` 409 for a second session of one
 *   account) close the socket after it; `MALFORMED_FRAME` 400 (a text frame or an odd byte count
 *   after the start) is `nonFatal: true` and the session goes on.
 */
fun Route.liveRoutes(stub: BackendStub) {
    // The accounts with a session open.
    val live = ConcurrentHashMap.newKeySet<String>()
    webSocket("/live") {
        val account = stub.caller(call) ?: return@webSocket fail(401, "unauthorized")
        val start = (incoming.receiveCatching().getOrNull() as? Frame.Text)
            ?.let { runCatching { Json.parseToJsonElement(it.readText()).jsonObject }.getOrNull() }
            ?.takeIf { it.string("type") == "start" }
            ?: return@webSocket fail(400, "BAD_START_FRAME")
        val rate = featureCosts.getValue("STREAM_PER_MINUTE")
        if (account.plan == "Free" || account.balance() < rate) return@webSocket fail(429, "QUOTA_EXCEEDED")
        if (!live.add(account.id)) return@webSocket fail(409, "MAX_CONCURRENT_SESSIONS")
        var bytes = 0L
        try {
            val keywords = runCatching { start["keywords"]!!.jsonArray.map { it.jsonPrimitive.content } }.getOrDefault(emptyList())
            val lines = stub.transcript?.readLines()?.filter { it.isNotBlank() }.orEmpty().iterator()
            for (frame in incoming) {
                if (frame !is Frame.Binary || frame.data.size % 2 != 0) {
                    send(error(400, "MALFORMED_FRAME", nonFatal = true))
                    continue
                }
                val before = bytes
                bytes += frame.data.size
                if (bytes / (60L * BYTES_PER_SECOND) > before / (60L * BYTES_PER_SECOND)) {
                    if (account.balance() < rate) return@webSocket fail(429, "QUOTA_EXCEEDED")
                    account.used += rate
                }
                if (bytes / BYTES_PER_SECOND == before / BYTES_PER_SECOND) continue
                val line = if (lines.hasNext()) lines.next() else "(${bytes / BYTES_PER_SECOND} s of audio received)"
                // "2: text" is speaker 2's line; any other line has no speaker.
                val speaker = line.substringBefore(':', "").trim().toIntOrNull()
                val text = if (speaker == null) line else line.substringAfter(':').trim()
                send(message("transcript", speaker, text))
                keywords.firstOrNull { text.contains(it, ignoreCase = true) }?.let { send(message("keyword", speaker, text, it)) }
            }
        } finally {
            live.remove(account.id)
            if (start["createSummary"]?.jsonPrimitive?.booleanOrNull == true) {
                val id = start.string("sessionId")
                stub.accountJobs(account.id)[id] = StubJob(id, "live", start.string("summaryLanguage")).apply {
                    audio = describeAudio(bytes.toDouble() / BYTES_PER_SECOND, 16000, bytes)
                    receivedAt = System.currentTimeMillis()
                }
            }
        }
    }
}

private fun message(type: String, speaker: Int?, text: String, keyword: String? = null) = Frame.Text(
    buildJsonObject {
        put("type", type)
        speaker?.let { put("speaker", it) }
        put("text", text)
        keyword?.let { put("keyword", it) }
    }.toString(),
)

private fun error(status: Int, code: String, nonFatal: Boolean): Frame.Text = Frame.Text(
    buildJsonObject {
        put("type", "error")
        put("status", status)
        put("error", code)
        put("nonFatal", nonFatal)
    }.toString(),
)

/** Sends the fatal error [code] and closes the session. */
private suspend fun DefaultWebSocketServerSession.fail(status: Int, code: String) {
    send(error(status, code, nonFatal = false))
    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, code))
}

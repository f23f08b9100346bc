package stub

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The statuses a job whose audio arrived walks through, one every [BackendStub.jobStepMillis]. */
private val stages = listOf("PENDING", "TRANSCRIBING", "DIARIZING", "DONE")

/**
 * One recording handed in, by upload or by a live session that asked for its summary ([source]),
 * with the summary's [language]; [audio] says what arrived, null when it was no WAV.
 */
internal class StubJob(val id: String, val source: String = "upload", val language: String? = null) {
    val createdAt: Long = System.currentTimeMillis()
    @Volatile var receivedAt: Long? = null
    @Volatile var audio: String? = null

    fun status(step: Long): String {
        val at = receivedAt ?: return "UPLOADING"
        if (audio == null) return "FAILED"
        return stages.getOrElse(((System.currentTimeMillis() - at) / step).toInt()) { "DONE" }
    }
}

/**
 * Uploads of finished recordings, the jobs that process them and their summaries, per account in
 * memory. The stand-in cannot transcribe: a job is UPLOADING while its body arrives, then walks
 * through [stages] in time, or is FAILED when the body is no WAV; a finished job's summary says
 * how much audio arrived. A job's id is the session its upload names (`X-Session-Id`), so an
 * upload repeated after a lost answer is the same job.
 */
fun Route.uploadRoutes(stub: BackendStub) {
    post("/uploads") {
        val account = stub.caller(call) ?: return@post call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        val session = call.request.headers["X-Session-Id"]?.takeIf { it.isNotBlank() }
            ?: return@post call.respond(HttpStatusCode.BadRequest, errorBody("session_missing"))
        val job = StubJob(session)
        stub.accountJobs(account.id)[session] = job
        job.audio = describeWav(call.receive<ByteArray>())
        job.receivedAt = System.currentTimeMillis()
        call.respond(buildJsonObject { put("id", job.id); put("status", job.status(stub.jobStepMillis)) })
    }

    get("/jobs") {
        val account = stub.caller(call) ?: return@get call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        call.respond(JsonArray(stub.accountJobs(account.id).values.map { buildJsonObject { put("id", it.id); put("status", it.status(stub.jobStepMillis)) } }))
    }

    // One summary per job, in the form of the app's SummaryDto; its status is the job's.
    get("/summaries") {
        val account = stub.caller(call) ?: return@get call.respond(HttpStatusCode.Unauthorized, errorBody("unauthorized"))
        call.respond(JsonArray(stub.accountJobs(account.id).values.sortedBy { it.createdAt }.map { it.summary(stub.jobStepMillis) }))
    }
}

/** The account [id]'s jobs, by session id. */
internal fun BackendStub.accountJobs(id: String): MutableMap<String, StubJob> = jobs.computeIfAbsent(id) { ConcurrentHashMap() }

private fun StubJob.summary(step: Long): JsonObject {
    val status = status(step)
    return buildJsonObject {
        put("id", id)
        put("sessionId", id)
        put("status", status)
        put("title", "Recording $id")
        put("createdAt", Instant.ofEpochMilli(createdAt).toString())
        put("updatedAt", Instant.ofEpochMilli(receivedAt ?: createdAt).toString())
        put("transcriptionSource", source)
        language?.let { put("language", it) }
        if (status == "DONE") put("summary", audio)
        if (status == "FAILED") put("error", "the upload is no WAV file")
    }
}

/** What a WAV body holds, read from its canonical 44-byte header; null when it is no WAV. */
private fun describeWav(body: ByteArray): String? {
    if (body.size < 44 || String(body, 0, 4) != "RIFF" || String(body, 8, 4) != "WAVE") return null
    val header = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
    val bytesPerSecond = header.getInt(28).coerceAtLeast(1)
    return describeAudio((body.size - 44).toDouble() / bytesPerSecond, header.getInt(24), body.size.toLong())
}

internal fun describeAudio(seconds: Double, hz: Int, bytes: Long) = "%.1f seconds of audio received (%d Hz, %d bytes)".format(seconds, hz, bytes)

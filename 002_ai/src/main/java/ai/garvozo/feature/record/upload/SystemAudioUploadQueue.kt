package ai.garvozo.feature.record.upload

import ai.garvozo.auth.AuthApiException
import app.analytics.AppDirectories
import app.analytics.BackendClient
import app.analytics.JobRepository
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.util.cio.readChannel
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Recordings waiting for upload to the backend, kept until they land. Every recording handed in
 * is listed in `queue.json` under [dir], the sent ones with their job, so a restart picks up what
 * had not landed and nothing is sent twice. A failed upload is retried after a wait that doubles
 * from [firstRetryMillis] up to [maxRetryMillis]; a landed one's job goes to [jobs].
 */
class SystemAudioUploadQueue(
    private val api: BackendClient,
    private val jobs: JobRepository,
    private val dir: File = File(AppDirectories.dataDir(), "uploads"),
    private val firstRetryMillis: Long = 2_000,
    private val maxRetryMillis: Long = 60_000,
) {
    /** One recording handed in: its session, its file, and its job once it landed. */
    @Serializable
    data class Upload(val sessionId: String, val path: String, val jobId: String? = null)

    private val index = File(dir, "queue.json")
    private val uploads = MutableStateFlow<List<Upload>>(emptyList())
    /**
     * Set once the saved index has been merged in. It is only read and written under this queue's
     * monitor.
     */
    private var restored = false

    /**
     * Hands the finished recording [file] of session [sessionId] in for upload; one handed in
     * before is ignored. The recorder calls it when a cloud batch session (not realtime: its
     * StartFrame has `audioUploadAtEnd`) stops, and auto-send for each finished local recording.
     */
    fun enqueueRecording(sessionId: String, file: File) = update { list ->
        if (list.any { it.path == file.absolutePath }) list else list + Upload(sessionId, file.absolutePath)
    }

    /** Sends what is queued, retrying until each upload lands; runs for the app's lifetime. */
    suspend fun drainQueue(): Unit = withContext(Dispatchers.IO) {
        while (true) {
            // Suspends until some upload has no job yet. The list is read afresh after each send,
            // so uploads go in list order.
            val next = uploads.mapNotNull { list -> list.firstOrNull { it.jobId == null } }.first()
            var wait = firstRetryMillis
            // With the defaults the waits are 2, 4, 8, 16 and 32 s, then 60 s each time. The wait
            // starts over for the next upload.
            while (!send(next)) {
                delay(wait)
                wait = (wait * 2).coerceAtMost(maxRetryMillis)
            }
        }
    }

    /** Reloads the queue persisted by an earlier run. */
    suspend fun restorePending() = withContext(Dispatchers.IO) { synchronized(this@SystemAudioUploadQueue) { restore() } }

    // Whoever comes first, restorePending or a hand-in, reads the index before it is written.
    private fun restore() {
        if (restored) return
        // A missing or unreadable index counts as an empty queue.
        val saved = runCatching { Json.decodeFromString<List<Upload>>(index.readText()) }.getOrDefault(emptyList())
        // Saved entries come first, so for a path in both lists the saved entry, with its job if
        // any, wins over one handed in before the restore.
        uploads.value = (saved + uploads.value).distinctBy { it.path }
        restored = true
    }

    private fun update(change: (List<Upload>) -> List<Upload>) = synchronized(this) {
        restore()
        val changed = change(uploads.value)
        // No change means no disk write, so handing in a known path writes nothing.
        if (changed == uploads.value) return@synchronized
        uploads.value = changed
        // Written aside and moved over, so a crash mid-write leaves the previous index.
        dir.mkdirs()
        val temp = File(dir, "queue.json.tmp").apply { writeText(Json.encodeToString(changed)) }
        Files.move(temp.toPath(), index.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Uploads [upload]; false when it failed and stays queued. */
    private suspend fun send(upload: Upload): Boolean {
        val file = File(upload.path)
        // A recording deleted meanwhile can never land.
        if (!file.isFile) return true.also { update { list -> list.filterNot { it.path == upload.path } } }
        val job = try {
            api.request(HttpMethod.Post, "/uploads") {
                header("X-Session-Id", upload.sessionId)
                setBody(WavContent(file))
            }.body<JobRepository.ProcessingJob>()
        } catch (e: AuthApiException) {
            // Only an AuthApiException is retried; any other exception propagates out of
            // drainQueue.
            return false
        }
        // The job id is persisted before jobs hears of it, so after a restart this upload is not
        // sent again.
        update { list -> list.map { if (it.path == upload.path) it.copy(jobId = job.id) else it } }
        jobs.put(job)
        return true
    }

    /** [file]'s bytes as a request body, streamed from disk. */
    private class WavContent(private val file: File) : OutgoingContent.ReadChannelContent() {
        override val contentType = ContentType.parse("audio/wav")
        /**
         * Read once, when the body is built, so the declared length is the file's size at that
         * moment.
         */
        override val contentLength = file.length()
        override fun readFrom() = file.readChannel()
    }
}

/*
 * Runs SystemAudioUploadQueue against a local BackendStub server. Each test signs in with an
 * emailed one-time code, launches drainQueue on an IO scope, enqueues WAV files, and waits for the
 * matching job to appear in JobRepository.jobs. Outages are produced by stopping the server and
 * starting a new one on the same port, so the BackendClient's URL stays valid. The queue's
 * persisted queue.json is read back to check what it kept.
 */
package ai.garvozo.feature.record.upload

import ai.garvozo.feature.history.data.HistoryRepository
import app.analytics.AppContext
import app.analytics.BackendClient
import app.analytics.JobRepository
import app.analytics.JobRepository.Status
import app.analytics.SettingsRepository
import app.analytics.UploadScheduler
import common.AppEvent
import common.HistoryState
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import stub.BackendStub

/** Recordings handed to the upload queue land at the backend stand-in, and their jobs are followed. */
class UploadQueueTest {
    /**
     * Each message the server would send arrives here; signIn takes the code from it.
     */
    private val mails = LinkedBlockingQueue<String>()
    /**
     * This is a var because tests replace a stopped server with a new one on the same port.
     */
    private var stub = BackendStub(jobStepMillis = 400) { mails.add(it) }
    /**
     * start() picks the port; restarted servers reuse it through start(port).
     */
    private val port = stub.start()
    private val api = BackendClient("http://127.0.0.1:$port")
    /**
     * A 100 ms poll keeps job updates frequent compared with the 15 s timeouts.
     */
    private val jobs = JobRepository(api, pollMillis = 100)
    private val dir = Files.createTempDirectory("uploads").toFile()
    /**
     * Cancelled in stop(), so drain loops and schedulers do not outlive a test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @AfterTest
    fun stop() {
        scope.cancel()
        // Stops whichever server the test assigned last.
        stub.stop()
    }

    /**
     * Retry waits start at 100 ms and are capped at 400 ms, so the tests' 600 ms pauses cover a
     * few failed tries.
     */
    private fun queue() = SystemAudioUploadQueue(api, jobs, dir, firstRetryMillis = 100, maxRetryMillis = 400)

    /** A 16 kHz mono 16-bit WAV of [seconds] of silence, as the daemon writes one. */
    private fun wav(name: String, seconds: Int): File {
        // 16000 samples per second × 2 bytes × 1 channel gives 32000 bytes per second; 2 seconds
        // gives 64000 data bytes.
        val data = 32_000 * seconds
        // A standard 44-byte PCM header: the RIFF size is 36 plus the data length, then fmt length
        // 16, format 1, one channel, the sample rate, byte rate 32000, block align 2, and 16 bits
        // per sample.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The file size is the header plus the data, for example 44 + 64000 = 64044 bytes for 2
        // seconds, which is the figure the history test expects.
        return File(dir, name).apply { writeBytes(header.array() + ByteArray(data)) }
    }

    /**
     * The code is the last space-separated word of the message; the poll waits up to 10 s, and !!
     * fails the test if no message arrives.
     */
    private fun signIn() = runBlocking<Unit> {
        api.request(HttpMethod.Post, "/auth/otp/send", mapOf("email" to "bo@example.com"))
        val code = mails.poll(10, TimeUnit.SECONDS)!!.substringAfterLast(' ')
        val session = api.request(HttpMethod.Post, "/auth/otp/verify", mapOf("email" to "bo@example.com", "code" to code)).body<JsonObject>()
        // The token is set on the shared client, so queue, job and history requests are all
        // authenticated.
        api.token = session["accessToken"]!!.jsonPrimitive.content
    }

    /**
     * Suspends until the job list holds the id; these tests expect the job id to equal the session
     * id.
     */
    private suspend fun awaitJob(id: String) = withTimeout(15.seconds) { jobs.jobs.first { list -> list.any { it.id == id } } }

    /** The queue's index on disk: each recording's session and its job, once it landed. */
    private fun saved() = Json.decodeFromString<List<SystemAudioUploadQueue.Upload>>(File(dir, "queue.json").readText()).map { it.sessionId to it.jobId }

    @Test
    fun `a cloud batch recording is uploaded and its job is counted until it is done`() = runBlocking<Unit> {
        signIn()
        val queue = queue()
        // The drain loop starts before anything is enqueued and runs until the scope is cancelled.
        scope.launch { queue.drainQueue() }
        queue.enqueueRecording("batch-1", wav("batch-1.wav", 2))
        // What the close guard counts: jobs whose status is still in flight.
        val counted = mutableMapOf<Status, Int>()
        // Each emission overwrites counted[status], for every status in that list, with the list's
        // in-flight count, so each entry keeps the value from the last list that showed that
        // status.
        withTimeout(15.seconds) {
            jobs.jobs.first { list ->
                list.forEach { counted[it.status] = list.count { j -> j.status.name in listOf("PENDING", "TRANSCRIBING", "DIARIZING", "UPLOADING") } }
                list.any { it.status == Status.DONE }
            }
        }
        // Each in-flight status was seen while exactly one job was in flight, DONE was seen with
        // none, and UPLOADING never appeared.
        assertEquals(mapOf(Status.PENDING to 1, Status.TRANSCRIBING to 1, Status.DIARIZING to 1, Status.DONE to 0), counted)
    }

    @Test
    fun `an upload that fails stays queued across a restart and lands when the stand-in is back`() = runBlocking<Unit> {
        signIn()
        // The server is stopped before the enqueue, so every upload attempt fails.
        stub.stop()
        val first = queue()
        val before = scope.launch { first.drainQueue() }
        first.enqueueRecording("batch-2", wav("batch-2.wav", 1))
        delay(600) // a few failed tries
        // Cancelling the drain acts as quitting the app.
        before.cancel()
        // Nothing landed while the server was down.
        assertEquals(emptyList(), jobs.jobs.value)

        // The next start: a new queue restores what was persisted, and the stand-in is back.
        stub = BackendStub(jobStepMillis = 400) { mails.add(it) }.apply { start(port) }
        // A new queue over the same directory reads the index the first queue persisted.
        val after = queue()
        scope.launch { after.drainQueue() }
        // Restoring happens after the drain loop is running, which picks up the restored upload.
        after.restorePending()
        awaitJob("batch-2")
    }

    @Test
    fun `the queue retries until the backend answers and keeps what landed, once, but not a deleted recording`() = runBlocking<Unit> {
        signIn()
        stub.stop()
        val queue = queue()
        scope.launch { queue.drainQueue() }
        val gone = wav("gone.wav", 1)
        queue.enqueueRecording("gone", gone)
        queue.enqueueRecording("batch-3", wav("batch-3.wav", 1))
        // The same session is enqueued twice with the same file.
        queue.enqueueRecording("batch-3", File(dir, "batch-3.wav"))
        // This recording is deleted before any upload can succeed.
        gone.delete()
        delay(600) // a few failed tries, the waits between them growing
        stub = BackendStub(jobStepMillis = 400) { mails.add(it) }.apply { start(port) }
        awaitJob("batch-3")
        // The index holds one batch-3 entry and no entry for the deleted recording.
        assertEquals(listOf("batch-3" to "batch-3"), saved())
    }

    @Test
    fun `auto-send hands in the finished local recordings only`() = runBlocking<Unit> {
        signIn()
        val settings = SettingsRepository(AppContext()).apply { setAutoSendRecordings(true) }
        val recordings = File(dir, "recordings").apply { mkdirs() }
        // Last modified 60 s ago, which is older than the 30 s quietMillis; running.wav was just
        // written and does not pass that check.
        wav("recordings/ended.wav", 1).setLastModified(System.currentTimeMillis() - 60_000)
        wav("recordings/running.wav", 1)
        val queue = queue()
        scope.launch { queue.drainQueue() }
        scope.launch { UploadScheduler(settings, queue, recordings, quietMillis = 30_000).start() }
        awaitJob("ended")
        // Only the quiet recording was queued, under its file name without the extension.
        assertEquals(listOf("ended" to "ended"), saved())
    }

    @Test
    fun `history refresh loads the summaries and polls until none is in progress`() = runBlocking<Unit> {
        signIn()
        val queue = queue()
        scope.launch { queue.drainQueue() }
        queue.enqueueRecording("batch-4", wav("batch-4.wav", 2))
        awaitJob("batch-4")
        val events = MutableSharedFlow<AppEvent>()
        val history = HistoryRepository(api, events, scope)
        history.refresh()
        // A refresh right after the job appears sees the summary as PENDING.
        assertEquals(listOf("PENDING"), (history.state.value as HistoryState.Loaded).summaries.map { it.status })
        // A pending summary starts the poll.
        assertNotNull(history.job)
        // The poll's next refresh (after its 5 s interval) finds the summary done, and stops.
        val done = withTimeout(15.seconds) { history.state.first { (it as? HistoryState.Loaded)?.summaries?.single()?.status == "DONE" } }
        // The summary reports the audio length, the sample rate and the whole file size (64044
        // bytes including the header).
        assertEquals("2.0 seconds of audio received (16000 Hz, 64044 bytes)", (done as HistoryState.Loaded).summaries.single().summary)
        // The poll ends by itself once the summary is done.
        withTimeout(5.seconds) { while (history.job != null) delay(50) }
        // Sign-out's reset clears what was loaded.
        events.emit(AppEvent.Reset)
        withTimeout(5.seconds) { history.state.first { it == HistoryState.Idle } }
    }
}

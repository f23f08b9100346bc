package app.analytics

import ai.garvozo.feature.profile.data.ServerErrorResponse
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import ai.garvozo.net.StartFrame
import capture.AudioBackend
import capture.AudioChunk
import capture.CaptureSource
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The live messages: the start frame with its `type` and without its unset (null) settings. */
private val json = Json { encodeDefaults = true; explicitNulls = false }

/** What a running session reports to its recorder. */
sealed interface SessionEvent {
    /** A line of the live transcript. */
    data class Line(val line: TranscriptLine) : SessionEvent

    /** A keyword found in the live transcript. */
    data class Hit(val hit: KeywordHit) : SessionEvent

    /** The server reported [error]; [nonFatal] is its advice that the session can go on. */
    data class Error(val error: ApiError, val nonFatal: Boolean = false) : SessionEvent

    /** The capture failed; the session has ended. */
    data class Failed(val cause: Throwable) : SessionEvent
}

/**
 * The running capture of one recorder: what it records to and where it is transcribed
 * ([state]); [stop] ends it. A live Cloud session also streams the audio to the [api]'s live
 * transcription.
 */
class RecordingSession(
    private val backend: AudioBackend,
    private val api: BackendClient,
    private val uploads: SystemAudioUploadQueue? = null,
) {
    /** Whether a recording runs, where it is transcribed, and whether it streams live. */
    data class State(val isRecording: Boolean = false, val location: SourceLocation? = null, val isStreaming: Boolean = false)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var job: Job? = null

    /**
     * Records [source] from the device [deviceId] (null: the default one) through the daemon into
     * the WAV [output], and with a [live] start frame streams it to the live transcription too;
     * [onEvent] gets what the session reports, [SessionEvent.Failed] once it has ended by itself.
     */
    internal fun start(
        location: SourceLocation,
        live: StartFrame?,
        source: CaptureSource,
        deviceId: String?,
        output: File,
        onEvent: (SessionEvent) -> Unit,
    ) {
        val previous = job
        stop()
        output.parentFile?.mkdirs()
        _state.value = State(isRecording = true, location = location, isStreaming = live != null)
        job = scope.launch {
            // The daemon runs one capture per source: the previous one must be gone first.
            previous?.join()
            try {
                val audio = backend.capture(source, deviceId, output.absolutePath)
                if (live == null) audio.collect { } else api.live { stream(live, audio, onEvent) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State()
                onEvent(SessionEvent.Failed(e))
            }
        }
        // A batch Cloud session records like a Local one, and its WAV goes to the upload queue once
        // the daemon has finished the file (the capture's teardown is part of the job).
        if (location == SourceLocation.Cloud && live == null) {
            job?.invokeOnCompletion { uploads?.enqueueRecording(UUID.randomUUID().toString(), output) }
        }
    }

    /**
     * Sends [start], then the [audio] as it comes, and reports what the server sends back (see
     * stub/LiveRoutes.kt for the messages) until the server closes the socket.
     */
    private suspend fun DefaultClientWebSocketSession.stream(start: StartFrame, audio: Flow<AudioChunk>, onEvent: (SessionEvent) -> Unit) {
        send(Frame.Text(json.encodeToString(start)))
        // In this coroutine, so that a failed capture ends the session and a stop ends the capture.
        coroutineScope {
            val sender = launch { audio.collect { send(Frame.Binary(true, it.data)) } }
            for (frame in incoming) {
                val m = (frame as? Frame.Text)?.let { json.parseToJsonElement(it.readText()).jsonObject } ?: continue
                fun field(name: String) = m[name]?.jsonPrimitive
                val speaker = field("speaker")?.intOrNull ?: -1
                val text = field("text")?.content.orEmpty()
                when (field("type")?.content) {
                    "transcript" -> onEvent(SessionEvent.Line(TranscriptLine(speaker, text)))
                    "keyword" -> onEvent(SessionEvent.Hit(KeywordHit(speaker, text, field("keyword")?.content.orEmpty())))
                    "error" -> onEvent(serverError(field("status")?.intOrNull ?: 0, field("error")?.content, field("nonFatal")?.booleanOrNull == true))
                }
            }
            sender.cancel()
        }
        // The server closed the socket; toErrorKind tells this from the close after a stop.
        onEvent(serverError(0, "WebSocket closed", nonFatal = false))
    }

    private fun serverError(status: Int, code: String?, nonFatal: Boolean) =
        SessionEvent.Error(ApiError.Server(ApiError.ServerResponse(status, ServerErrorResponse(code))), nonFatal)

    /** Stops the capture; the daemon finishes the file. */
    fun stop() {
        job?.cancel()
        _state.value = State()
    }
}

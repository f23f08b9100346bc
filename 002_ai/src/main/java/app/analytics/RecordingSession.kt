package app.analytics

import capture.AudioBackend
import capture.CaptureSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** What a running session reports to its recorder. */
sealed interface SessionEvent {
    /** A keyword found in the live transcript. */
    data class Hit(val hit: KeywordHit) : SessionEvent

    /** The server reported [error]; [nonFatal] is its advice that the session can go on. */
    data class Error(val error: ApiError, val nonFatal: Boolean = false) : SessionEvent

    /** The capture failed; the session has ended. */
    data class Failed(val cause: Throwable) : SessionEvent
}

/**
 * The running capture of one recorder: what it records to and where it is transcribed
 * ([state]); [stop] ends it.
 */
class RecordingSession(private val backend: AudioBackend) {
    /** Whether a recording runs, where it is transcribed, and whether it streams live. */
    data class State(val isRecording: Boolean = false, val location: SourceLocation? = null, val isStreaming: Boolean = false)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Records [source] from the device [deviceId] (null: the default one) through the daemon into
     * the WAV [output]; [onEvent] gets what the session reports, [SessionEvent.Failed] once it has
     * ended by itself.
     */
    fun start(
        location: SourceLocation,
        isStreaming: Boolean,
        source: CaptureSource,
        deviceId: String?,
        output: File,
        onEvent: (SessionEvent) -> Unit,
    ) {
        val previous = job
        stop()
        output.parentFile?.mkdirs()
        _state.value = State(isRecording = true, location = location, isStreaming = isStreaming)
        // Where the Cloud session joins: it will also send this PCM to the live transcription and
        // report what comes back through onEvent. Until then a Cloud session records like a Local one.
        job = scope.launch {
            // The daemon runs one capture per source: the previous one must be gone first.
            previous?.join()
            try {
                backend.capture(source, deviceId, output.absolutePath).collect { }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State()
                onEvent(SessionEvent.Failed(e))
            }
        }
    }

    /** Stops the capture; the daemon finishes the file. */
    fun stop() {
        job?.cancel()
        _state.value = State()
    }
}

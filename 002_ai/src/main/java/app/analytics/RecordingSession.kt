package app.analytics

import capture.AudioBackend
import capture.CaptureSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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
    @Volatile private var job: Job? = null

    /**
     * Starts capturing the microphone [deviceId] into [output]; [onError] gets a capture failure,
     * after which the session has ended.
     */
    fun start(location: SourceLocation, isStreaming: Boolean, deviceId: String?, output: File, onError: (Throwable) -> Unit) {
        stop()
        output.parentFile?.mkdirs()
        _state.value = State(isRecording = true, location = location, isStreaming = isStreaming)
        val capture = scope.launch(start = CoroutineStart.LAZY) {
            try {
                backend.capture(CaptureSource.MICROPHONE, deviceId, output.absolutePath).collect { }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e)
            } finally {
                // A stopped or replaced capture has had its state set already by stop() and start().
                if (job == coroutineContext[Job]) _state.value = State()
            }
        }
        job = capture
        capture.start()
    }

    /** Stops the capture; the daemon finishes the file. */
    fun stop() {
        job?.cancel()
        job = null
        _state.value = State()
    }
}

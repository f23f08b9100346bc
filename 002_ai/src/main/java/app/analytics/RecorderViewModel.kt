package app.analytics

import androidx.lifecycle.ViewModel
import capture.AudioBackend
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The record screen's state holder: devices, the recording and its transcript. */
class RecorderViewModel(
    private val backend: AudioBackend,
    private val session: RecordingSession,
) : ViewModel() {
    private val _state = MutableStateFlow(RecordingState())
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    fun onAction(action: RecordingAction) {
        when (action) {
            is RecordingAction.Start -> start()
            RecordingAction.Stop -> {
                session.stop()
                _state.update { it.copy(isRecording = false) }
            }
            is RecordingAction.ClearSnackbar -> _state.update { it.copy(message = action.message) }
            is RecordingAction.SetMicDevice -> _state.update { it.copy(selectedInputId = action.deviceId) }
            is RecordingAction.SetSystemDevice -> _state.update { it.copy(selectedOutputId = action.deviceId) }
            is RecordingAction.UpdateSpeakerName ->
                _state.update { it.copy(speakerNames = it.speakerNames + (action.speakerId to action.name)) }
            else -> Unit
        }
    }

    /** Reloads the daemon's device list. */
    fun refreshDevices() {
        val devices = backend.listDevices()
        _state.update { s ->
            s.copy(
                inputDevices = devices.filter { it.kind == capture.DeviceKind.MICROPHONE },
                outputDevices = devices.filter { it.kind == capture.DeviceKind.SYSTEM },
            )
        }
    }

    private fun start() {
        val name = "recording-" + SimpleDateFormat("yyyyMMdd-HHmmss").format(Date()) + ".wav"
        val output = File(File(AppDirectories.dataDir(), "recordings"), name)
        session.start(SourceLocation.Local, isStreaming = false, _state.value.selectedInputId, output) { e ->
            _state.update { it.copy(isRecording = false, message = MessageText.Str(e.message ?: "Recording failed")) }
        }
        _state.update { it.copy(isRecording = true) }
    }
}

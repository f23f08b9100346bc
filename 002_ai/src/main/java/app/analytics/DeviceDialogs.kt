package app.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import capture.AudioBackend
import capture.DeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/** Picks the microphone from the daemon's list; [deviceName] is the current choice. */
@Composable
fun InputDeviceDialog(selectedInputId: String?, selectedOutputId: String?, deviceName: String, onDismiss: () -> Unit) {
    val recorder = koinInject<RecorderViewModel>()
    // Reads the recorder's current lists; the refresh in DevicePicker updates them while the
    // dialog is open.
    val devices = recorder.state.collectAsState().value.inputDevices
    DevicePicker("Microphone", deviceName, devices, selectedInputId, onDismiss, { recorder.onAction(RecordingAction.SetMicDevice(it)) })
}

/**
 * Picks the output device whose audio is recorded; [deviceName] is the current choice. A test tone
 * played on it lets the user hear which device it is.
 */
@Composable
fun OutputDeviceDialog(selectedOutputId: String?, deviceName: String, onDismiss: () -> Unit) {
    val recorder = koinInject<RecorderViewModel>()
    val backend = koinInject<AudioBackend>()
    val scope = rememberCoroutineScope()
    // Disables the button while a tone plays, so this dialog starts only one tone at a time.
    var playing by remember { mutableStateOf(false) }
    val devices = recorder.state.collectAsState().value.outputDevices
    DevicePicker("Output", deviceName, devices, selectedOutputId, onDismiss, { recorder.onAction(RecordingAction.SetSystemDevice(it)) }) {
        TextButton(
            onClick = {
                playing = true
                // The tone plays for about two seconds and blocks while it does.
                scope.launch {
                    // Runs off the UI thread so the blocking call does not freeze the dialog. The
                    // reset below runs back on the composition's dispatcher.
                    withContext(Dispatchers.IO) { backend.playTestTone(selectedOutputId) }
                    playing = false
                }
            },
            enabled = !playing,
        ) { Text(if (playing) "Playing…" else "Play test tone") }
    }
}

/** The device list of one kind; choosing one calls [onChoose] with its id and keeps the dialog open. */
@Composable
private fun DevicePicker(
    title: String,
    deviceName: String,
    devices: List<DeviceInfo>,
    selectedId: String?,
    onDismiss: () -> Unit,
    onChoose: (String) -> Unit,
    extra: @Composable () -> Unit = {},
) {
    val recorder = koinInject<RecorderViewModel>()
    // Listed afresh on each opening, so a device plugged in meanwhile shows up.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { recorder.refreshDevices() } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Current: $deviceName")
                // An empty list still shows the current device name above this message.
                if (devices.isEmpty()) Text("No devices found.")
                for (device in devices) {
                    // The whole row is the click target and is announced as a radio button; the
                    // RadioButton takes no clicks of its own, so each choice is handled once.
                    Row(
                        Modifier.fillMaxWidth().selectable(device.id == selectedId, role = Role.RadioButton) { onChoose(device.id) },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(device.id == selectedId, onClick = null)
                        Text(device.name)
                    }
                }
            }
        },
        dismissButton = extra,
        confirmButton = { Button(onClick = onDismiss) { Text("Done") } },
    )
}

package app.analytics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Picks the microphone; [deviceName] is the current choice. */
@Composable
fun InputDeviceDialog(selectedInputId: String?, selectedOutputId: String?, deviceName: String, onDismiss: () -> Unit) {
    ConfirmDialog("Microphone", deviceName, DialogKind.Warning, onDismiss, onDismiss, "OK")
}

/** Picks the output device whose audio is recorded; [deviceName] is the current choice. */
@Composable
fun OutputDeviceDialog(selectedOutputId: String?, deviceName: String, onDismiss: () -> Unit) {
    ConfirmDialog("Output", deviceName, DialogKind.Warning, onDismiss, onDismiss, "OK")
}

package app.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The record route: device choice, start and stop, and the live transcript. */
@Composable
fun RecordScreen(
    recorder: RecorderViewModel,
    sessionController: SessionController,
    onOutputDevices: () -> Unit,
    onInputDevices: () -> Unit,
    coachmark: CoachmarkState,
) {
    val state by recorder.state.collectAsState()
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Record", style = MaterialTheme.typography.headlineSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onInputDevices, enabled = !state.isRecording) { Text("Microphone") }
            OutlinedButton(onClick = onOutputDevices, enabled = !state.isRecording) { Text("Output") }
        }
        if (state.isRecording) {
            Button(onClick = { recorder.onAction(RecordingAction.Stop) }) { Text("Stop") }
        } else {
            Button(
                onClick = { recorder.onAction(RecordingAction.Start(emptyList())) },
                modifier = Modifier.coachmarkTarget(coachmark, "record"),
            ) { Text("Start recording") }
        }
        for (line in state.transcript) Text(line.text)
    }
}

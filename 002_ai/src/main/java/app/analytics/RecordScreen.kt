/*
 * Draws the record route from the RecorderViewModel's state, and each control sends a
 * RecordingAction back to it. A start does not go straight to the view model: the local next
 * function walks a chain of prompts, consent and then the system-audio warning, skipping each one
 * the settings turned off, and sends Start once none is left. Controls for cloud features are
 * disabled unless the account allows the cloud. The screen lists keyword hits and transcript lines
 * with speaker names, plus one name field per speaker seen.
 */
package app.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import capture.CaptureSource
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.device_default
import garvozo.composeapp.generated.resources.speaker_default_name
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * The record route: source and device choice, where it is transcribed and the cloud features
 * the account allows, start (after the consent and system-audio prompts, unless turned off) and
 * stop, and the keyword hits and transcript with speaker names.
 */
@Composable
fun RecordScreen(
    recorder: RecorderViewModel,
    sessionController: SessionController,
    onOutputDevices: () -> Unit,
    onInputDevices: () -> Unit,
    coachmark: CoachmarkState,
) {
    val state by recorder.state.collectAsState()
    val settings = koinInject<SettingsRepository>()
    // Both settings start as false until their flows emit, so in that moment the prompts count as
    // switched on and are shown.
    val consentDontAsk by settings.recordingConsentFlow.collectAsState(false)
    val audioWarningDontShow by settings.dontShowAudioWarningFlow.collectAsState(false)
    // The prompt on screen before a start: "consent", then "audio" for System audio.
    var prompt by remember { mutableStateOf<String?>(null) }
    // The next prompt after [answered] (null: none yet), or the start once none is left.
    fun next(answered: String?) {
        // Trace for System audio with both prompts on: next(null) gives "consent"; its Start calls
        // next("consent"), which gives "audio"; that Start calls next("audio"), which gives null
        // and sends Start. With consent turned off and Microphone chosen, next(null) starts at
        // once.
        prompt = when {
            answered == null && !consentDontAsk -> "consent"
            // The answered != "audio" check keeps the audio warning from coming back right after
            // it was answered.
            answered != "audio" && state.audioSource == CaptureSource.SYSTEM && !audioWarningDontShow -> "audio"
            else -> null.also { recorder.onAction(RecordingAction.Start(emptyList())) }
        }
    }
    val idle = !state.isRecording
    val defaultDevice = stringResource(Res.string.device_default)
    val speakerFormat = stringResource(Res.string.speaker_default_name)
    // A name the user entered wins; otherwise the default-name format is filled with the speaker
    // id.
    fun speaker(id: Int) = state.speakerNames[id] ?: speakerFormat.format(id)
    // Held to Local unless a signed-in plan includes the cloud; the toggles then stay off.
    val cloudAllowed = state.isCloudEnabled && !isCloudBlocked(SourceLocation.Cloud, state.isLoggedIn)
    Box {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Record", style = MaterialTheme.typography.headlineSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Source")
                for ((source, label) in listOf(CaptureSource.MICROPHONE to "Microphone", CaptureSource.SYSTEM to "System audio")) {
                    FilterChip(state.audioSource == source, { recorder.onAction(RecordingAction.SetAudioSource(source)) }, { Text(label) }, enabled = idle)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Falls back to the default-device label when no listed device matches the
                // selected id, for example when nothing is selected.
                val input = state.inputDevices.firstOrNull { it.id == state.selectedInputId }?.name ?: defaultDevice
                val output = state.outputDevices.firstOrNull { it.id == state.selectedOutputId }?.name ?: defaultDevice
                OutlinedButton(onClick = onInputDevices, enabled = idle) { Text("Microphone: $input") }
                OutlinedButton(onClick = onOutputDevices, enabled = idle) { Text("Output: $output") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Transcription")
                for (mode in SourceLocation.entries) {
                    FilterChip(
                        state.transcriptionMode == mode,
                        { recorder.onAction(RecordingAction.SetTranscriptionMode(mode)) },
                        { Text(mode.name) },
                        enabled = idle && (mode == SourceLocation.Local || cloudAllowed),
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Live, keyword alerts and partial summaries need the cloud, while Summary needs
                // only a sign-in; the view model can still switch Summary off with a message when
                // the balance falls short.
                val cloudIdle = idle && cloudAllowed
                Toggle("Live", state.isRealtimeEnabled, cloudIdle) { recorder.onAction(RecordingAction.ToggleRealtime(it)) }
                Toggle("Keyword alerts", state.isKeywordSearchEnabled, cloudIdle) { recorder.onAction(RecordingAction.ToggleKeywordSearch(it)) }
                Toggle("Summary", state.isSummaryEnabled, idle && state.isLoggedIn) { recorder.onAction(RecordingAction.ToggleSummary(it)) }
                Toggle("Partial summaries", state.isPartialSummariesEnabled, cloudIdle) {
                    recorder.onAction(RecordingAction.TogglePartialSummaries(it))
                }
            }
            if (!cloudAllowed) {
                Text(
                    "Cloud transcription needs a signed-in plan that includes it; recordings stay local.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (state.isLoggedIn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("About ${estimateCreditCost(state)} credits per minute; balance ${state.totalCreditBalance}")
                    TextButton(onClick = { recorder.onAction(RecordingAction.RefreshUsage) }) { Text("Refresh") }
                }
            }
            if (state.isRecording) {
                // Nothing is shown while remainingMinutes is null.
                state.remainingMinutes?.let { Text("$it min left") }
                Button(onClick = { recorder.onAction(RecordingAction.Stop) }) { Text("Stop") }
            } else {
                // The button opens the prompt chain with next(null) instead of sending Start
                // itself.
                Button(
                    onClick = { next(null) },
                    modifier = Modifier.coachmarkTarget(coachmark, "record"),
                ) { Text("Start recording") }
            }
            for (hit in state.keywordHits) {
                // Speaker -1 marks a line with no speaker, so it gets no name prefix.
                val who = if (hit.speaker == -1) "" else speaker(hit.speaker) + ": "
                Text("\"${hit.keyword}\" — $who${hit.text}", color = MaterialTheme.colorScheme.primary)
            }
            for (line in state.transcript) Text(if (line.speaker == -1) line.text else "${speaker(line.speaker)}: ${line.text}")
            // Ids come from both hits and transcript, with -1 dropped and duplicates removed, in
            // order of first appearance; clearing a field gives the speaker its default name back.
            val speakers = (state.keywordHits.map { it.speaker } + state.transcript.map { it.speaker }).filter { it != -1 }.distinct()
            for (id in speakers) {
                OutlinedTextField(
                    value = state.speakerNames[id].orEmpty(),
                    onValueChange = { recorder.onAction(RecordingAction.UpdateSpeakerName(id, it)) },
                    label = { Text("Name of " + speakerFormat.format(id)) },
                    singleLine = true,
                )
            }
        }
        // Dismissing a dialog sets prompt to null and abandons the start. "Don't ask again" saves
        // the setting and continues at once, because the answered argument, not the setting's
        // flow, tells next which prompt is done.
        when (prompt) {
            "consent" -> ConfirmDialog(
                "Recording consent", "Everyone you record should know about it and agree to it.", DialogKind.Warning,
                { prompt = null }, { next("consent") }, "Start", "Don't ask again",
            ) { recorder.onAction(RecordingAction.SetRecordingConsentDontAskAgain(true)); next("consent") }
            "audio" -> ConfirmDialog(
                "Recording system audio", "This records everything your computer plays, notification sounds included.", DialogKind.Warning,
                { prompt = null }, { next("audio") }, "Start", "Don't show again",
            ) { recorder.onAction(RecordingAction.SetDontShowAudioWarning(true)); next("audio") }
        }
    }
}

/**
 * A switch with its label; onChange receives the new checked value.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Switch(checked, onChange, enabled = enabled)
        Text(label)
    }
}

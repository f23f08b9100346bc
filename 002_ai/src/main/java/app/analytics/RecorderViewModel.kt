package app.analytics

import ai.garvozo.auth.AuthApiException
import ai.garvozo.auth.UserAccountDto
import ai.garvozo.feature.keywords.data.KeywordListDto
import ai.garvozo.net.StartFrame
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import capture.AudioBackend
import capture.CaptureSource
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The record screen's state holder: devices, the recording and its transcript, with the cloud
 * features held to what the signed-in [account] (null: a guest) allows; a Cloud session's
 * transcript goes to the [activeWorkspaceId], listens for the keywords of the account's keyword
 * lists on the [api], and its server errors other than the recording's limits go to the
 * [sessionController].
 */
class RecorderViewModel(
    private val backend: AudioBackend,
    private val session: RecordingSession,
    private val settings: SettingsRepository,
    private val api: BackendClient,
    private val sessionController: SessionController,
    private val account: StateFlow<UserAccountDto?>,
    activeWorkspaceId: Flow<String?>,
    private val refreshAccount: suspend () -> Unit,
) : ViewModel() {
    private val _state = MutableStateFlow(gated(RecordingState()))
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    /** The workspace a Cloud session's transcript goes to. */
    private val workspaceId = activeWorkspaceId.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The language a Cloud session's summary is written in (the final summary language setting). */
    private val summaryLanguage = settings.finalSummaryLanguageFlow.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Counts down the recording's remaining minutes while it runs. */
    private var ticker: Job? = null

    init {
        // A sign-in, sign-out or plan change gates the cloud features afresh.
        viewModelScope.launch { account.collect { _state.update(::gated) } }
    }

    fun onAction(action: RecordingAction) {
        when (action) {
            is RecordingAction.SetAudioSource -> _state.update { it.copy(audioSource = action.source) }
            is RecordingAction.ToggleRealtime -> _state.update { gated(it.copy(isRealtimeEnabled = action.enabled)) }
            is RecordingAction.ToggleKeywordSearch -> _state.update { gated(it.copy(isKeywordSearchEnabled = action.enabled)) }
            is RecordingAction.TogglePartialSummaries ->
                _state.update { gated(it.copy(isPartialSummariesEnabled = action.enabled)) }
            is RecordingAction.ToggleSummary -> _state.update {
                val next = gated(it.copy(isSummaryEnabled = action.enabled))
                // A summary is offered only while the balance pays for it on top of the transcription.
                if (next.isSummaryEnabled && resolveViewMode(next, next.totalCreditBalance) != ContentKind.SUMMARY) {
                    next.copy(isSummaryEnabled = false, message = MessageText.Str("Not enough credits for a summary."))
                } else {
                    next
                }
            }
            is RecordingAction.SetTranscriptionMode -> _state.update {
                val next = gated(it.copy(transcriptionMode = action.mode))
                when {
                    next.transcriptionMode == action.mode -> next
                    isCloudBlocked(action.mode, next.isLoggedIn) -> next.copy(message = MessageText.Str("Sign in to use cloud transcription."))
                    else -> next.copy(message = MessageText.Str("Your plan does not include cloud transcription."))
                }
            }
            is RecordingAction.Start -> viewModelScope.launch { start(action.keywords + listKeywords()) }
            RecordingAction.Stop -> stop()
            is RecordingAction.ClearSnackbar -> _state.update { it.copy(message = action.message) }
            is RecordingAction.SetMicDevice -> _state.update { it.copy(selectedInputId = action.deviceId) }
            is RecordingAction.SetSystemDevice -> _state.update { it.copy(selectedOutputId = action.deviceId) }
            // A cleared name gives the speaker its default name back.
            is RecordingAction.UpdateSpeakerName -> _state.update {
                val names = it.speakerNames - action.speakerId
                it.copy(speakerNames = if (action.name.isBlank()) names else names + (action.speakerId to action.name))
            }
            is RecordingAction.SetDontShowAudioWarning ->
                viewModelScope.launch { settings.setDontShowAudioWarning(action.dontShow) }
            is RecordingAction.SetDontShowMacDndWarning ->
                viewModelScope.launch { settings.setDontShowMacDndWarning(action.dontShow) }
            is RecordingAction.SetRecordingConsentDontAskAgain ->
                viewModelScope.launch { settings.setRecordingConsent(action.dontAsk) }
            RecordingAction.RefreshUsage -> viewModelScope.launch {
                runCatching { refreshAccount() }.onFailure { e ->
                    _state.update { it.copy(message = MessageText.Str("Couldn't refresh usage: ${e.message ?: e::class.simpleName}")) }
                }
            }
            // Partial summaries, live questions and the auto-finalized banner need messages that the
            // live transcription does not send.
            RecordingAction.RequestManualPartial, is RecordingAction.AskLiveQuestion,
            RecordingAction.LiveAskStarted, RecordingAction.DismissAutoFinalizedBanner -> Unit
            // macOS only: this platform has no such settings pane or permission dialog.
            RecordingAction.OpenMacSettings, RecordingAction.OpenMacScreenRecordingSettings,
            RecordingAction.DismissScreenRecordingPermissionDialog -> Unit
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

    /** What the running session reports: keyword hits, server errors, its own failure. */
    internal fun onSessionEvent(event: SessionEvent) {
        when (event) {
            is SessionEvent.Line -> _state.update { it.copy(transcript = it.transcript + event.line) }
            is SessionEvent.Hit -> _state.update { it.copy(keywordHits = it.keywordHits + event.hit) }
            is SessionEvent.Error -> onServerError(event.error, event.nonFatal)
            is SessionEvent.Failed -> {
                ticker?.cancel()
                _state.update { it.copy(isRecording = false, message = MessageText.Str(event.cause.message ?: "Recording failed")) }
            }
        }
    }

    /** [s] held to what the account allows; a guest gets the signed-out defaults. */
    private fun gated(s: RecordingState): RecordingState {
        val user = account.value ?: return withDefaults(s)
        return withUserAccount(applyAccountSettings(s, user), user)
    }

    /**
     * The keywords of the account's keyword lists (the Keywords screen) while keyword alerts are
     * on; none when the lists can't be loaded, so that the recording still starts.
     */
    private suspend fun listKeywords(): List<String> {
        if (!_state.value.isKeywordSearchEnabled) return emptyList()
        return try {
            api.request(HttpMethod.Get, "/keyword-lists").body<List<KeywordListDto>>().flatMap { list -> list.keywords.map { it.value } }
        } catch (e: AuthApiException) {
            emptyList()
        }
    }

    private fun start(keywords: List<String>) {
        val s = _state.value
        if (s.isRecording) return
        val name = "recording-" + SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Date()) + ".wav"
        val output = File(File(AppDirectories.dataDir(), "recordings"), name)
        val deviceId = if (s.audioSource == CaptureSource.SYSTEM) s.selectedOutputId else s.selectedInputId
        val live = if (s.transcriptionMode == SourceLocation.Cloud && s.isRealtimeEnabled) {
            StartFrame(
                sessionId = UUID.randomUUID().toString(), source = s.audioSource.name.lowercase(), format = "pcm_s16le",
                sampleRate = 16000, channels = 1, keywords = keywords.takeIf { s.isKeywordSearchEnabled },
                createSummary = s.isSummaryEnabled, summaryLanguage = summaryLanguage.value,
                transcribeRealtime = s.isRealtimeEnabled, audioUploadAtEnd = !s.isRealtimeEnabled, transcriptionMode = "cloud",
                deviceId = deviceId, workspaceId = workspaceId.value, startTimeMs = System.currentTimeMillis(),
            )
        } else {
            null
        }
        // Recording before the session starts, so that what it reports lands on a running recording.
        _state.update {
            it.copy(
                isRecording = true, keywordHits = emptyList(), transcript = emptyList(), speakerNames = emptyMap(),
                remainingMinutes = null, shown300Warning = false, shown120Warning = false,
            )
        }
        session.start(s.transcriptionMode, live, s.audioSource, deviceId, output, ::onSessionEvent)
        ticker = viewModelScope.launch { countDown(s) }
    }

    private fun stop() {
        ticker?.cancel()
        session.stop()
        _state.update { it.copy(isRecording = false) }
    }

    /**
     * Once a minute: the minutes left of what the account pays for this session, a warning 5 and
     * 2 minutes before the end, and the end at zero. A Local session costs nothing and has no end.
     */
    private suspend fun countDown(s: RecordingState) {
        val budget = when {
            s.transcriptionMode != SourceLocation.Cloud -> null
            s.isRealtimeEnabled -> s.estimatedStreamMinutes
            else -> s.estimatedBatchMinutes
        }
        val allowed = remainingMinutes(budget, 0, s.maxSessionHours, null, isUnlimited = false, enforceLimits = s.isLoggedIn) ?: return
        var elapsed = 0
        while (true) {
            val left = allowed - elapsed
            if (left <= 0) stop()
            val now = _state.value
            // The thresholds are seconds: 300 and 120 are the 5- and 2-minute marks.
            val warning = buildWarningState(left * 60, now.shown300Warning, now.shown120Warning, active = now.isRecording)
            val text = when {
                warning.ended -> "Recording time is up; the recording was stopped."
                warning.warning120 || warning.warning300 -> "Recording ends in $left min."
                else -> null
            }
            _state.update {
                it.copy(
                    remainingMinutes = left.coerceAtLeast(0),
                    // After the 2-minute warning the 5-minute one has nothing left to say.
                    shown300Warning = it.shown300Warning || warning.warning300 || warning.warning120,
                    shown120Warning = it.shown120Warning || warning.warning120,
                    message = text?.let(MessageText::Str) ?: it.message,
                )
            }
            if (left <= 0) return
            delay(60_000)
            elapsed++
        }
    }

    /**
     * A server [error]: running out of credits or another running session end the recording with
     * the recorder's message; any other goes to the [sessionController], ending the recording
     * when fatal.
     */
    private fun onServerError(error: ApiError, nonFatal: Boolean) {
        val s = _state.value
        val text = extractErrorText(error)
        // After the user stopped, the socket closing is expected.
        val kind = toErrorKind(text.orEmpty(), session.state.value.location ?: s.transcriptionMode, nonFatal, suppressSocketClose = !s.isRecording)
        val message = when (kind) {
            ErrorKind.QUOTA_EXCEEDED ->
                if (resolveLimitType(s.monthLimit - s.totalCreditBalance, s.monthLimit.takeIf { it > 0 }) == LimitType.PLAN_SESSION_CAP) {
                    "Your plan's limit for this month is reached; the recording was stopped."
                } else {
                    "You are out of credits; the recording was stopped."
                }
            ErrorKind.MAX_CONCURRENT_SESSIONS -> "Another recording is running on this account; this one was stopped."
            ErrorKind.SUPPRESS_AUTO_FINALIZED -> return
            ErrorKind.NON_FATAL, ErrorKind.FATAL -> null
        }
        if (kind != ErrorKind.NON_FATAL) stop()
        if (message == null) sessionController.report(error) else _state.update { it.copy(message = MessageText.Str(message)) }
    }
}

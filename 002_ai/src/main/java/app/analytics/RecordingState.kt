package app.analytics

import capture.CaptureSource
import capture.DeviceInfo

/**
 * The recorder's state: devices, the session's cloud features as the account allows them, the
 * credit meter, and what the running session produced.
 */
data class RecordingState(
    val message: MessageText? = null,
    val inputDevices: List<DeviceInfo> = emptyList(),
    val outputDevices: List<DeviceInfo> = emptyList(),
    val selectedInputId: String? = null,
    val selectedOutputId: String? = null,
    val isRecording: Boolean = false,
    /** What the next recording captures: the microphone or the system's audio. */
    val audioSource: CaptureSource = CaptureSource.MICROPHONE,
    val keywordHits: List<KeywordHit> = emptyList(),
    val speakerNames: Map<Int, String> = emptyMap(),
    val transcript: List<TranscriptLine> = emptyList(),
    val transcriptionMode: SourceLocation = SourceLocation.Local,
    val isRealtimeEnabled: Boolean = false,
    val isKeywordSearchEnabled: Boolean = false,
    val isSummaryEnabled: Boolean = false,
    val isPartialSummariesEnabled: Boolean = false,
    val isLoggedIn: Boolean = false,
    val isCloudEnabled: Boolean = false,
    val accountSettingsLoaded: Boolean = false,
    val wasSignedOut: Boolean = false,
    val isLocalOverLimit: Boolean = false,
    val totalCreditBalance: Int = 0,
    val monthLimit: Int = 0,
    val creditMeterCycle: String? = null,
    val creditMeterStatus: String? = null,
    val providerCreditRates: Map<String, Int> = emptyMap(),
    val maxSessionHours: Int? = null,
    val estimatedStreamMinutes: Int = 0,
    val estimatedBatchMinutes: Int = 0,
    val estimatedFullSummaries: Int = 0,
    val estimatedPartialSummaries: Int = 0,
    val remainingMinutes: Int? = null,
    val shown300Warning: Boolean = false,
    val shown120Warning: Boolean = false,
)

/** A keyword found in the live transcript, said by [speaker] (-1 when unknown). */
data class KeywordHit(val speaker: Int, val text: String, val keyword: String)

/** One line of the live transcript. */
data class TranscriptLine(val speaker: Int, val text: String)

/** Which countdown alert to raise now; see [buildWarningState]. */
data class RemainingTimeWarning(
    val ended: Boolean = false,
    val warning120: Boolean = false,
    val warning300: Boolean = false,
)

/** How a server error affects the running session; see [toErrorKind]. */
enum class ErrorKind { QUOTA_EXCEEDED, MAX_CONCURRENT_SESSIONS, SUPPRESS_AUTO_FINALIZED, NON_FATAL, FATAL }

/**
 * True when a summary can be paid for: [balance] credits must exceed the [transcriptionCost] of
 * the session, and a local session must not be over its limit.
 */
internal fun canAffordSummary(balance: Int, transcriptionCost: Int, isLocalOverLimit: Boolean): Boolean =
    !isLocalOverLimit && balance > transcriptionCost

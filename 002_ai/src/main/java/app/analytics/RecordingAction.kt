package app.analytics

import capture.CaptureSource

/**
 * Action for the recording session.
 */
sealed class RecordingAction {
    /**
     * Replaces the audio source outright; no earlier choice is kept.
     */
    data class SetAudioSource(val source: CaptureSource) : RecordingAction()
    data class ToggleRealtime(val enabled: Boolean) : RecordingAction()
    data class ToggleKeywordSearch(val enabled: Boolean) : RecordingAction()
    data class TogglePartialSummaries(val enabled: Boolean) : RecordingAction()
    /**
     * Carries no data; it only triggers a partial summary on demand, outside any automatic
     * schedule.
     */
    data object RequestManualPartial : RecordingAction()
    data class AskLiveQuestion(val question: String) : RecordingAction()
    /**
     * Carries no question; it marks that an ask sent by AskLiveQuestion is now under way.
     */
    data object LiveAskStarted : RecordingAction()
    data class ToggleSummary(val enabled: Boolean) : RecordingAction()
    /**
     * The keyword list may be empty; it is only meaningful when keyword search is enabled.
     */
    data class Start(val keywords: List<String>) : RecordingAction()
    data object Stop : RecordingAction()
    /** Clear the currently displayed snackbar. */
    data class ClearSnackbar(val message: MessageText? = null) : RecordingAction()
    /**
     * Device ids are opaque strings passed through unchanged.
     */
    data class SetMicDevice(val deviceId: String) : RecordingAction()
    data class SetSystemDevice(val deviceId: String) : RecordingAction()
    data class SetDontShowAudioWarning(val dontShow: Boolean) : RecordingAction()
    data class SetDontShowMacDndWarning(val dontShow: Boolean) : RecordingAction()
    /** Sets the "don't ask again" choice for recording consent. */
    data class SetRecordingConsentDontAskAgain(val dontAsk: Boolean) : RecordingAction()
    /** User edited a speaker's display name. */
    data class UpdateSpeakerName(val speakerId: Int, val name: String) : RecordingAction()

    /** macOS: open System Settings. */
    data object OpenMacSettings : RecordingAction()

    /** macOS: open the Screen Recording privacy settings. */
    data object OpenMacScreenRecordingSettings : RecordingAction()

    /** macOS: dismiss the screen recording permission dialog. */
    data object DismissScreenRecordingPermissionDialog : RecordingAction()

    /**
     * Selecting Cloud here can still be demoted to Local by the account settings when the cloud
     * entitlement is missing.
     */
    data class SetTranscriptionMode(val mode: SourceLocation) : RecordingAction()
    data object RefreshUsage : RecordingAction()
    /** Dismiss the auto-finalized banner. */
    data object DismissAutoFinalizedBanner : RecordingAction()
}

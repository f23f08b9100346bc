package app.analytics

import ai.garvozo.feature.record.upload.SystemAudioUploadQueue

/** Sends finished recordings for upload when the user turned auto-send on. */
class UploadScheduler(
    private val settings: SettingsRepository,
    private val queue: SystemAudioUploadQueue,
) {
    /** Runs for the app's lifetime. */
    suspend fun start() {}
}

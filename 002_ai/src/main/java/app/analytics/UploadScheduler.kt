package app.analytics

import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/**
 * Sends finished recordings for upload when the user turned auto-send on: the local recordings
 * under [recordings] that were not handed in yet go to [queue].
 */
class UploadScheduler(
    private val settings: SettingsRepository,
    private val queue: SystemAudioUploadQueue,
    private val recordings: File = File(AppDirectories.dataDir(), "recordings"),
    private val quietMillis: Long = 10_000,
) {
    /** Runs for the app's lifetime. */
    suspend fun start() = withContext(Dispatchers.IO) {
        // collectLatest cancels the running scan loop whenever the setting changes. While it is
        // off, nothing is scanned.
        settings.autoSendRecordingsFlow.collectLatest { on ->
            while (on) {
                enqueueFinished()
                delay(SCAN_MILLIS)
            }
        }
    }

    // Finished: not written for quietMillis. The daemon writes a running recording's file several
    // times a second, so only an ended capture (stopped or died) stays quiet that long.
    private fun enqueueFinished() {
        // One clock reading is taken for the whole scan.
        val now = System.currentTimeMillis()
        // A missing folder lists as null, hence orEmpty. Each scan enqueues every quiet file
        // again, keyed by its name without extension.
        recordings.listFiles { file -> file.extension == "wav" && now - file.lastModified() > quietMillis }.orEmpty()
            .forEach { queue.enqueueRecording(it.nameWithoutExtension, it) }
    }

    private companion object {
        const val SCAN_MILLIS = 5_000L
    }
}

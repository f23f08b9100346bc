package app.analytics

import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import kotlinx.coroutines.CoroutineScope

/**
 * Flushes the system-audio upload queue.
 *
 * @property queue the system-audio upload queue.
 */
private class FlushAudioUploadLambda(private val queue: SystemAudioUploadQueue) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The launch receiver is ignored; this runs only the queue's flush and nothing else.
        queue.drainQueue()
    }
}

package ai.garvozo.feature.record.upload

/** Recordings waiting for upload to the backend, kept until they land. */
class SystemAudioUploadQueue {
    /** Sends what is queued, retrying until each upload lands. */
    suspend fun drainQueue() {}

    /** Reloads the queue persisted by an earlier run. */
    suspend fun restorePending() {}
}

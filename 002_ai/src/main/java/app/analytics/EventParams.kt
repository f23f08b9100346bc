package app.analytics

/** Property maps shared by related analytics events. */
object EventParams {
    /** Properties of the close-guard events: what was running when the user tried to quit. */
    fun close(
        pendingCount: Int,
        isRecording: Boolean,
        location: String?,
        isStreaming: Boolean,
        pendingJobs: List<String>,
    ): Map<String, Any?> = mapOf(
        "pending_count" to pendingCount,
        "is_recording" to isRecording,
        "location" to location?.lowercase(),
        "is_streaming" to isStreaming,
        "pending_jobs" to pendingJobs.joinToString(","),
    )
}

package ai.garvozo.audiocapture

/**
 * Thrown when the capture child process has died or can no longer be
 * reached.
 */
class CaptureProcessDiedException(
    message: String,
    /** Exit code of the capture process, if known, else null. */
    val exitCode: Int? = null,
    /** Additional diagnostic detail about the failure, if any. */
    val detail: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)

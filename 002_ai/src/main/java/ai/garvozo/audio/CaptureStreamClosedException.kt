package ai.garvozo.audio

/** Thrown when the audio capture stream stops delivering audio. */
class CaptureStreamClosedException : RuntimeException {
    /**
     * The cause may be null when no underlying exception caused the closed stream.
     */
    constructor(message: String, cause: Throwable?) : super(message, cause)
}

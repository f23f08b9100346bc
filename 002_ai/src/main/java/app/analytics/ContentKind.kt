package app.analytics

/**
 * Content shown for a session: the transcription or its summary.
 */
enum class ContentKind { TRANSCRIPTION, SUMMARY }

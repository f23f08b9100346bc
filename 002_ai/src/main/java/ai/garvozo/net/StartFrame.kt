/*
 * Describes a serializable opening message for a session: its id, source, audio format, sample
 * rate, channel count and start time, plus optional settings.
 */
package ai.garvozo.net

import kotlinx.serialization.Serializable

/**
 * The type field defaults to "start" and every optional setting defaults to null, so callers pass
 * only the six required values.
 */
@Serializable
internal data class StartFrame(
    val type: String = "start",
    val sessionId: String,
    val source: String,
    val format: String,
    val sampleRate: Int,
    val channels: Int,
    val keywords: List<String>? = null,
    val createSummary: Boolean? = null,
    val summaryLanguage: String? = null,
    val transcribeRealtime: Boolean? = null,
    val deferredProcessing: Boolean? = null,
    val audioUploadAtEnd: Boolean? = null,
    val transcriptionMode: String? = null,
    val deviceId: String? = null,
    val workspaceId: String? = null,
    val startTimeMs: Long,
)

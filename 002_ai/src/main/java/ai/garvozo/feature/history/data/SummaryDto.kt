/*
 * Holds one summary record as decoded through kotlinx.serialization, carrying status, transcript,
 * extracted insights and progress fields, with timestamps and status kept as raw strings.
 */
package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires id, sessionId, status, createdAt and updatedAt in the input
 * and fails decoding without them, while every other property falls back to its null, empty or
 * zero default when absent; Topic and ActionItem must be serializable too.
 */
@Serializable
data class SummaryDto(
    val id: String,
    val sessionId: String,
    val status: String,
    val language: String? = null,
    val detectedLanguages: List<String> = emptyList(),
    val title: String? = null,
    val type: String? = null,
    val summary: String? = null,
    val topics: List<Topic> = emptyList(),
    val keyTopic: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val callStartedAt: String? = null,
    val callEndedAt: String? = null,
    val transcript: String? = null,
    val speakerNames: Map<String, String> = emptyMap(),
    val error: String? = null,
    val actionItems: List<ActionItem> = emptyList(),
    val decisions: List<String> = emptyList(),
    val sentiment: String? = null,
    val tags: List<String> = emptyList(),
    val followUpQuestions: List<String> = emptyList(),
    val mentionedPeople: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val speakerStats: Map<String, Float>? = null,
    val transcriptionSource: String? = null,
    val hasPreExistingTranscript: Boolean? = null,
    val documentCount: Int = 0,
    val partialSummaryCount: Int = 0,
    val workspaceId: String? = null,
    val progress: Int? = null,
    val canRetry: Boolean? = null,
    val isSlow: Boolean? = null,
    val isLocalOnly: Boolean? = null,
)

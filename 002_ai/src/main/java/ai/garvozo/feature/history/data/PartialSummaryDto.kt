package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

/**
 * One partial summary of a conversation, covering the audio window between
 * [startAudioTimeMs] and [endAudioTimeMs].
 */
@Serializable
data class PartialSummaryDto(
    val id: String,
    val startAudioTimeMs: Long,
    val endAudioTimeMs: Long,
    val summary: String,
    val keyTopic: String? = null,
    val createdAt: String? = null,
)

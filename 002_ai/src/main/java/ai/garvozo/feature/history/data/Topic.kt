package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

/**
 * One topic extracted from a conversation, with its optional time span.
 *
 * @param start start of the topic's span; null when not known.
 * @param end end of the topic's span; null when not known.
 * @param keyPoints the points the topic covers.
 * @param speakerContributions speaker label mapped to what that speaker said about the topic.
 */
@Serializable
data class Topic(
    val title: String,
    val description: String = "",
    val start: String? = null,
    val end: String? = null,
    val relevance: Boolean = false,
    val keyPoints: List<String> = emptyList(),
    val speakerContributions: Map<String, String> = emptyMap(),
)

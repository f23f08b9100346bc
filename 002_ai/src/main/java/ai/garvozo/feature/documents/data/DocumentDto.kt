package ai.garvozo.feature.documents.data

import kotlinx.serialization.Serializable

/**
 * Serializable document record; `title` and `content` may be absent.
 */
@Serializable
data class DocumentDto(
    val id: String,
    val sessionId: String,
    val type: String,
    val title: String?,
    val content: String?,
    val createdAt: String,
)

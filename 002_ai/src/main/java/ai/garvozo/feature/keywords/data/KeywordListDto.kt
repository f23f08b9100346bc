/*
 * Serializable keyword list; a missing keywords field decodes as an empty list.
 */
package ai.garvozo.feature.keywords.data

import kotlinx.serialization.Serializable

@Serializable
data class KeywordListDto(
    val id: String,
    val name: String,
    val keywords: List<KeywordDto> = emptyList(),
    val createdAt: Long,
)

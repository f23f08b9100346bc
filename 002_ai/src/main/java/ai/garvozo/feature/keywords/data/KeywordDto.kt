/*
 * A serializable model holding an id string, a value string and a Long createdAt.
 */
package ai.garvozo.feature.keywords.data

import kotlinx.serialization.Serializable

@Serializable
data class KeywordDto(val id: String, val value: String, val createdAt: Long)

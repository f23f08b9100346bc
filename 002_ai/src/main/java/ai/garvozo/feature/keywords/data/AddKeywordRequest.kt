/*
 * Holds one string value in a model that kotlinx.serialization can encode and decode.
 */
package ai.garvozo.feature.keywords.data

import kotlinx.serialization.Serializable

@Serializable
data class AddKeywordRequest(val value: String)

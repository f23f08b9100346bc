/*
 * Serializable error body whose message is optional, so an object without it still decodes,
 * leaving null.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class ServerErrorResponse(val error: String? = null)

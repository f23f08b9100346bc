package ai.garvozo.feature.data

import kotlinx.serialization.Serializable

/**
 * Error envelope carrying a single error message.
 */
@Serializable
data class InternalErrorResponse(
    val error: String,
)

/*
 * Serializable cancellation result; scheduledAt decodes as null when the field is absent.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class CancelSubscriptionResponse(
    val scheduledAt: String? = null,
)

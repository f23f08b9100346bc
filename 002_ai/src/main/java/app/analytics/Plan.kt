package app.analytics

import kotlinx.serialization.Serializable

/**
 * The subscription plans: whether cloud transcription is included and the longest session in
 * hours (0 = no cap).
 */
@Serializable
enum class Plan(val cloudEnabled: Boolean, val maxSessionHours: Int) {
    Free(cloudEnabled = false, maxSessionHours = 1),
    Pro(cloudEnabled = true, maxSessionHours = 4),
    Business(cloudEnabled = true, maxSessionHours = 0),
}

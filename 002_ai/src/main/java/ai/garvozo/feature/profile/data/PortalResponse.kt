/*
 * Serializable response holding one required portal URL; decoding fails if that field is absent.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class PortalResponse(val portalUrl: String)

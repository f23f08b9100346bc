/*
 * Serializable response holding one required checkout URL; decoding fails if that field is absent.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResponse(val checkoutUrl: String)

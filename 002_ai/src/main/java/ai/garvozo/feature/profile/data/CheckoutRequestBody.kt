/*
 * Serializable request payload naming a plan type, plus an optional discount code that defaults to
 * null.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequestBody(
    val planType: String,
    val discountCode: String? = null,
)

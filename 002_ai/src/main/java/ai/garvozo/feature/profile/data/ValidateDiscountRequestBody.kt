/*
 * Request body holding one discount code; kotlinx.serialization encodes the private property too.
 */
package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ValidateDiscountRequestBody(
    private val code: String,
)

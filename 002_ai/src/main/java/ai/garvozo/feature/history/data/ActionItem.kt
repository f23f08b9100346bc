/*
 * Serializable task entry whose owner and deadline may be missing and then default to null.
 */
package ai.garvozo.feature.history.data

import kotlinx.serialization.Serializable

@Serializable
data class ActionItem(
    val task: String,
    val owner: String? = null,
    val deadline: String? = null,
)

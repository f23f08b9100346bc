package app.analytics

import kotlinx.serialization.Serializable

/** A plan change that takes effect later, at [effectiveAt]. */
@Serializable
data class PendingPlan(val plan: Plan, val effectiveAt: String? = null)

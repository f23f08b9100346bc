package ai.garvozo.auth

import app.analytics.AccountStatus
import app.analytics.Plan
import kotlinx.serialization.Serializable

/**
 * The signed-in account as the backend reports it: plan and entitlements, credit meter, what each
 * feature costs and what the balance still buys.
 *
 * @property billingPlan the billing plan id (e.g. `pro_monthly`); null when nothing is billed.
 */
@Serializable
data class UserAccountDto(
    val id: String,
    val email: String,
    val plan: Plan,
    val billingPlan: String? = null,
    val status: AccountStatus,
    val credits: Credits,
    val featureCosts: List<FeatureCost> = emptyList(),
    val estimates: Estimates = Estimates(),
) {
    /** The credit meter of the current billing cycle. */
    @Serializable
    data class Credits(val balance: Int, val monthlyLimit: Int, val cycle: String? = null, val status: String? = null)

    /** Credits one unit of [feature] costs (e.g. `STREAM_PER_MINUTE`). */
    @Serializable
    data class FeatureCost(val feature: String, val credits: Int)

    /** What the current balance still buys. */
    @Serializable
    data class Estimates(
        val streamMinutes: Int = 0,
        val batchMinutes: Int = 0,
        val fullSummaries: Int = 0,
        val partialSummaries: Int = 0,
    )
}

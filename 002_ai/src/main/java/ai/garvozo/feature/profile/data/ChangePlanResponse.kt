package ai.garvozo.feature.profile.data

import kotlinx.serialization.Serializable
import app.analytics.PendingPlan

/**
 * Resposta da troca de plano: `effectiveImmediately` indica se a mudança vale já;
 * `scheduledFor` e `pendingPlan` são opcionais.
 */
@Serializable
data class ChangePlanResponse(
    val effectiveImmediately: Boolean,
    val scheduledFor: String? = null,
    val pendingPlan: PendingPlan? = null,
)

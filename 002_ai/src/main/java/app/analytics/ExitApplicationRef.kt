/*
 * Carries one ApplicationScope and exposes its exit as a callable value.
 */
package app.analytics

import androidx.compose.ui.window.ApplicationScope

/** Bound reference to [ApplicationScope.exitApplication]. */
private class ExitApplicationRef(private val receiver: ApplicationScope) : Function0<Unit> {
    override fun invoke() {
        this.exitApplication()
    }

    /**
     * Both invoke and direct calls end here, reaching the same scope.
     */
    fun exitApplication() {
        this.receiver.exitApplication()
    }
}

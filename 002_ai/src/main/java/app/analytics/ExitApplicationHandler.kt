/*
 * Exposes exiting the Compose application as a zero-argument function; invoke simply forwards to
 * exitApplication.
 */
package app.analytics

import androidx.compose.ui.window.ApplicationScope

private class ExitApplicationHandler(private val receiver: ApplicationScope) : Function0<Unit> {
    override fun invoke() {
        this.exitApplication()
    }

    fun exitApplication() {
        this.receiver.exitApplication()
    }
}

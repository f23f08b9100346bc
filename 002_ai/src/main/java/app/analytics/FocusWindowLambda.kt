package app.analytics

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope

/**
 * Brings the window to the front and requests focus for it.
 *
 * @property windowScope the window scope whose window is raised.
 */
private class FocusWindowLambda(private val windowScope: FrameWindowScope) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Raising comes before focusing so the focus request lands on a window already in front.
        windowScope.window.toFront()

        windowScope.window.requestFocus()
    }
}

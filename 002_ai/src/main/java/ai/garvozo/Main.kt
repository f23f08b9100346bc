package ai.garvozo

import androidx.compose.ui.window.application
import app.analytics.AppRoot
import app.Outcome
import app.analytics.WindowSize
import java.awt.GraphicsEnvironment

/** True when [candidate] is present and not equal to [current]. */
internal fun differsFrom(current: String?, candidate: String?) = candidate != null && candidate != current

/** True when a value is present and the outcome is a failure. */
internal fun matchesFailure(value: String?, outcome: Outcome) = value != null && outcome is Outcome.Failure

/**
 * Shrinks a window size so it fits the given work area, leaving [margin] pixels free on each axis.
 * Each dimension is at least 1.
 */
internal fun clampToScreen(
    width: Int,
    height: Int,
    workWidth: Int,
    workHeight: Int,
    margin: Int = 24,
): WindowSize {
    // Both axes work the same way: with width 1920, work area 1400 and margin 24, the width
    // becomes 1376. A work area no larger than the margin still leaves a 1-pixel bound.
    return WindowSize(width = width.coerceAtMost((workWidth - margin).coerceAtLeast(1)), height = height.coerceAtMost((workHeight - margin).coerceAtLeast(1)),)
}

/** Clamps a window size to the work area of the local display. */
internal fun clampToDisplay(width: Int, height: Int): WindowSize {
    // maximumWindowBounds is the screen area left over once desktop panels and taskbars are taken
    // out.
    val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    return clampToScreen(width = width, height = height, workWidth = screen.width, workHeight = screen.height)
}

/** Starts the Compose desktop application. */
internal fun launchApplication() {
    // application blocks until the last window closes, so launchApplication and main do not return
    // before then.
    application {
        AppRoot.appContent(this)
    }
}

/**
 * The command-line arguments are never read.
 */
fun main(args: Array<String>) {
    launchApplication()
}

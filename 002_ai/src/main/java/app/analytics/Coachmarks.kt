package app.analytics

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/** Shows one coachmark at a time over the screen. */
class CoachmarkHostState

/** A one-time hint [id], shown while [condition] holds. */
class CoachmarkState(val id: String, val enabled: Boolean, val condition: Boolean, val host: CoachmarkHostState)

/** The coachmark host of the home screen. */
val LocalCoachmarkHost = staticCompositionLocalOf<CoachmarkHostState?> { null }

@Composable
fun rememberCoachmarkHost(): CoachmarkHostState = remember { CoachmarkHostState() }

@Composable
fun rememberCoachmark(id: String, enabled: Boolean, condition: Boolean, host: CoachmarkHostState): CoachmarkState =
    CoachmarkState(id, enabled, condition, host)

/** Marks the element [key] that [coachmark] points at. */
@Suppress("UNUSED_PARAMETER")
fun Modifier.coachmarkTarget(coachmark: CoachmarkState, key: String): Modifier = this

/** The hint of [coachmark]. */
@Composable
fun Coachmark(coachmark: CoachmarkState, content: @Composable () -> Unit) {}

/** Draws the active coachmark of [host]. */
@Composable
fun CoachmarkHost(host: CoachmarkHostState) {}

/** The hint on the record button. */
object RecordCoachmark {
    val content: @Composable () -> Unit = { Text("Start a recording here; your recordings appear in History.") }
}

/** The hint on the features of a paid plan. */
object PaidFeaturesCoachmark {
    val content: @Composable () -> Unit = { Text("Your plan includes keyword alerts and workspaces.") }
}

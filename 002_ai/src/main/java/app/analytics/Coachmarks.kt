package app.analytics

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Shows one coachmark at a time over the screen: the first that is due, until a click dismisses
 * it, which the settings remember ([SettingsRepository.addCompletedTour]) so it never shows again.
 */
class CoachmarkHostState(private val settings: SettingsRepository, private val scope: CoroutineScope) {
    /** The ids already dismissed; null until the settings are read, so nothing shows before. */
    internal var completed by mutableStateOf<Set<String>?>(null)

    /** The due coachmarks, in the order they became due, with their hint. */
    internal val due = mutableStateListOf<Pair<String, @Composable () -> Unit>>()

    /**
     * The local set hides the hint at once, before the settings write finishes. The write runs on
     * the composition's scope and is cancelled if the host leaves the composition first.
     */
    internal fun dismiss(id: String) {
        // A dismissal before the settings are read starts from an empty set.
        completed = completed.orEmpty() + id
        scope.launch { settings.addCompletedTour(id) }
    }
}

/** A one-time hint [id], shown while [condition] holds. */
class CoachmarkState(val id: String, val enabled: Boolean, val condition: Boolean, val host: CoachmarkHostState) {
    /** Enabled, its condition holds and it was never dismissed. */
    val visible: Boolean get() = enabled && condition && host.completed?.contains(id) == false
}

/** The coachmark host of the home screen. */
val LocalCoachmarkHost = staticCompositionLocalOf<CoachmarkHostState?> { null }

@Composable
fun rememberCoachmarkHost(): CoachmarkHostState {
    val settings = koinInject<SettingsRepository>()
    val scope = rememberCoroutineScope()
    val host = remember { CoachmarkHostState(settings, scope) }
    // Read once per host; later changes to the stored tours are not followed, but dismiss keeps
    // the local set in step.
    LaunchedEffect(host) { host.completed = settings.completedToursFlow.first() }
    return host
}

/**
 * Not remembered: a fresh state on every recomposition, reading the host's current set each time.
 */
@Composable
fun rememberCoachmark(id: String, enabled: Boolean, condition: Boolean, host: CoachmarkHostState): CoachmarkState =
    CoachmarkState(id, enabled, condition, host)

/** Marks the element [key] that [coachmark] points at with an outline while its hint is the one shown. */
@Suppress("UNUSED_PARAMETER")
fun Modifier.coachmarkTarget(coachmark: CoachmarkState, key: String): Modifier =
    if (coachmark.visible && coachmark.host.due.firstOrNull()?.first == coachmark.id) border(2.dp, coachmarkAccent, RoundedCornerShape(6.dp)) else this

/** Hands the hint of [coachmark] to its host while it is due. */
@Composable
fun Coachmark(coachmark: CoachmarkState, content: @Composable () -> Unit) {
    if (coachmark.visible) {
        // Keyed on the id, so the entry is added once while visible. It is removed when the hint
        // stops being visible or the id changes. A changed content lambda is not picked up until
        // then.
        DisposableEffect(coachmark.id) {
            val entry = coachmark.id to content
            // The list keeps the order hints became visible, and only the first is drawn.
            coachmark.host.due += entry
            onDispose { coachmark.host.due -= entry }
        }
    }
}

/** Draws the first due coachmark of [host]; a click on it dismisses it for good. */
@Composable
fun CoachmarkHost(host: CoachmarkHostState) {
    // Nothing due means nothing is drawn.
    val (id, content) = host.due.firstOrNull() ?: return
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        Surface(
            Modifier.widthIn(max = 420.dp).border(2.dp, coachmarkAccent, RoundedCornerShape(8.dp)).clickable { host.dismiss(id) },
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 8.dp,
        ) {
            Column(Modifier.padding(16.dp)) {
                content()
                Text("Click to dismiss", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

private val coachmarkAccent = Color(0xFFFFB300)

/** The hint on the record button. */
object RecordCoachmark {
    val content: @Composable () -> Unit = { Text("Start a recording here; it is saved on this computer.") }
}

/** The hint on the features of a paid plan. */
object PaidFeaturesCoachmark {
    val content: @Composable () -> Unit = { Text("Your plan includes keyword alerts and workspaces.") }
}

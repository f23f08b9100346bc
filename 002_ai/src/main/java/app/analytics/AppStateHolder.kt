package app.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import ai.garvozo.differsFrom
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.blocked_body
import garvozo.composeapp.generated.resources.blocked_title
import garvozo.composeapp.generated.resources.dialog_exit
import garvozo.composeapp.generated.resources.update_available
import garvozo.composeapp.generated.resources.update_dismiss
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/** App-wide state: whether this version may run. */
sealed interface AppUiState {
    data object Ready : AppUiState

    /** This [version] is below the backend's [minimumVersion]. */
    data class Blocked(val version: String, val minimumVersion: String) : AppUiState
}

/** The backend's version policy: below [minimum] the app may not run; [latest] is the newest. */
@Serializable
private class VersionInfo(val minimum: String, val latest: String)

/**
 * 86,400,000 ms; HOUR_MS is 3,600,000 ms.
 */
private const val DAY_MS = 24 * 60 * 60_000L
private const val HOUR_MS = 60 * 60_000L

/**
 * Holds [AppUiState] for the app's lifetime, from the backend's version check: a version below
 * the minimum is blocked, a newer one is offered ([availableUpdate]) until it is dismissed.
 */
class AppStateHolder(private val settings: SettingsRepository, private val api: BackendClient) {
    /**
     * Starts as Ready, so the app runs until a check answers, and an unreachable backend never
     * blocks it.
     */
    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Ready)
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * Holds only a version newer than this one, null otherwise; availableUpdate further hides the
     * one the user dismissed.
     */
    private val latest = MutableStateFlow<String?>(null)

    /** A newer version than this one that the user has not dismissed, or null. */
    val availableUpdate: Flow<String?> =
        combine(latest, settings.dismissedUpdateVersionFlow) { latest, dismissed -> latest?.takeIf { differsFrom(dismissed, it) } }

    /**
     * Starts the app-lifetime work on [scope]: the version check now, since whether this version
     * may run is not kept, then again once a day after the last check that got an answer.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            // Runs until the scope is cancelled.
            while (true) {
                checkVersion()
                // A failed check leaves the last time as it was, so the next try comes an hour on.
                val next = settings.lastUpdateCheckFlow.first() + DAY_MS
                // The wait is kept between one hour and one day. Example: with the last answer 30
                // hours ago, next is 6 hours past, so the next try comes in one hour. Right after
                // an answer, the wait is a full day.
                delay((next - System.currentTimeMillis()).coerceIn(HOUR_MS, DAY_MS))
            }
        }
    }

    /** Asks the backend for its version policy; a failed check changes nothing. */
    suspend fun checkVersion() {
        val info = try {
            api.request(HttpMethod.Get, "/version").body<VersionInfo>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        // Recorded only after the body decoded, so a malformed answer counts as a failed check
        // too.
        settings.setLastUpdateCheck(System.currentTimeMillis())
        val version = AppInfo.version()
        // A later check with a lower minimum turns Blocked back into Ready.
        _uiState.value = if (compareVersions(version, info.minimum) < 0) AppUiState.Blocked(version, info.minimum) else AppUiState.Ready
        // Example: running 1.4.0 with latest 1.5.0 gives "1.5.0"; with latest 1.4 or 1.3.9 it
        // gives null.
        latest.value = info.latest.takeIf { compareVersions(it, version) > 0 }
    }
}

/** Orders dotted versions by their numbers (`1.10` after `1.9`); a missing part counts as 0. */
internal fun compareVersions(a: String, b: String): Int {
    // Only each part's leading digits count. Example: "2.0-beta" gives [2, 0]; "rc1", an empty
    // part, or digits too large for an Int give 0.
    fun parts(v: String) = v.split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val x = parts(a)
    val y = parts(b)
    for (i in 0 until maxOf(x.size, y.size)) {
        // Missing parts read as 0, so "1.2" equals "1.2.0", and "1.10" comes after "1.9" because
        // 10 > 9.
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/** Shown instead of the app when this version is blocked; [onExit] quits. */
@Composable
fun BlockedScreen(blocked: AppUiState.Blocked, onExit: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(Res.string.blocked_title), style = MaterialTheme.typography.headlineSmall)
            // The string's placeholders take this version first, then the minimum.
            Text(stringResource(Res.string.blocked_body).format(blocked.version, blocked.minimumVersion))
            Button(onClick = onExit) { Text(stringResource(Res.string.dialog_exit)) }
        }
    }
}

/** App-wide notices drawn over the main screen: a newer version, until it is dismissed. */
@Composable
fun StatusOverlay() {
    val appState = koinInject<AppStateHolder>()
    val settings = koinInject<SettingsRepository>()
    val scope = rememberCoroutineScope()
    val update by appState.availableUpdate.collectAsState(null)
    // With no update to offer, nothing is drawn.
    val version = update ?: return
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopEnd) {
        Surface(tonalElevation = 6.dp, shape = MaterialTheme.shapes.medium) {
            Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(Res.string.update_available).format(version))
                // Stores this version as dismissed; the notice goes once the settings flow carries
                // it into availableUpdate.
                TextButton(onClick = { scope.launch { settings.setDismissedUpdateVersion(version) } }) {
                    Text(stringResource(Res.string.update_dismiss))
                }
            }
        }
    }
}

package app.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.blocked_body
import garvozo.composeapp.generated.resources.blocked_title
import garvozo.composeapp.generated.resources.dialog_exit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.compose.resources.stringResource

/** App-wide state: whether this version may run. */
sealed interface AppUiState {
    data object Ready : AppUiState

    /** This [version] is below the backend's [minimumVersion]. */
    data class Blocked(val version: String, val minimumVersion: String) : AppUiState
}

/** Holds [AppUiState] for the app's lifetime. */
class AppStateHolder(private val settings: SettingsRepository) {
    private val _uiState = MutableStateFlow<AppUiState>(AppUiState.Ready)
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /** Starts the app-lifetime work on [scope]. */
    fun start(scope: CoroutineScope) {}
}

/** Shown instead of the app when this version is blocked; [onExit] quits. */
@Composable
fun BlockedScreen(blocked: AppUiState.Blocked, onExit: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(Res.string.blocked_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(Res.string.blocked_body).format(blocked.version, blocked.minimumVersion))
            Button(onClick = onExit) { Text(stringResource(Res.string.dialog_exit)) }
        }
    }
}

/** App-wide notices drawn over the main screen. */
@Composable
fun StatusOverlay() {}

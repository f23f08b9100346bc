package app.analytics

import ai.garvozo.auth.UserAccountDto
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Counts open overlays: each one pushes when it opens and pops when it closes. */
interface NavBack {
    fun push()

    fun pop()
}

/** The [NavBack] of the home screen, for overlays opened below it. */
val LocalNavBackTracker = staticCompositionLocalOf<NavBack?> { null }

/** Counts an overlay on [LocalNavBackTracker] while it is [open]: a push on open, a pop on close. */
@Composable
fun NavBackEntry(open: Boolean) {
    val tracker = LocalNavBackTracker.current
    if (open) {
        DisposableEffect(tracker) {
            tracker?.push()
            onDispose { tracker?.pop() }
        }
    }
}

/** Dims the window while an overlay is [open]. */
@Composable
fun NavBackScrim(open: Boolean) {
    if (open) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)))
}

/** The routes of the side navigation and their labels. */
private val navItems = listOf(
    "record" to "Record",
    "history" to "History",
    "keywords" to "Keywords",
    "settings" to "Settings",
    "profile" to "Profile",
)

/**
 * The side navigation: one entry per route, disabled while [enabled] is false (a recording or an
 * overlay), the workspace switcher and profile for accounts, keywords for paid plans and the
 * upgrade entry for the others.
 */
@Composable
fun SideNavigation(
    route: String,
    onRoute: (String) -> Unit,
    enabled: Boolean,
    isRecording: Boolean,
    account: AccountSession?,
    userAccount: UserAccountDto?,
    onWorkspace: () -> Unit,
    isGuest: Boolean,
    hasPaidPlan: Boolean,
    onUpgrade: () -> Unit,
    itemModifiers: Map<String, Modifier>,
    workspaceModifier: Modifier,
) {
    Column(
        Modifier.width(200.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(account?.email ?: "Guest", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        userAccount?.let { Text("${it.plan.name} · ${it.credits.balance} credits", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp)) }
        if (isRecording) Text("Recording…", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 8.dp))
        // A guest opens the login screen over the home screen; an account signs out here.
        if (isGuest) {
            var showLogin by remember { mutableStateOf(false) }
            TextButton(onClick = { showLogin = true }, enabled = enabled) { Text("Sign in") }
            NavBackEntry(showLogin)
            if (showLogin) LoginScreen(onClose = { showLogin = false })
        } else if (account != null) {
            val accounts = koinInject<AccountRepository>()
            val scope = rememberCoroutineScope()
            TextButton(onClick = { scope.launch { accounts.signOut() } }, enabled = enabled) { Text("Sign out") }
        }
        if (account != null) {
            TextButton(onClick = onWorkspace, enabled = enabled, modifier = workspaceModifier) { Text("Workspace") }
        }
        for ((key, label) in navItems) {
            // HomeScreen shows keywords only to paid plans and the profile only to accounts.
            if ((key == "keywords" && !hasPaidPlan) || (key == "profile" && account == null)) continue
            val selected = key == route || (key == "settings" && route == "model_selection")
            TextButton(
                onClick = { onRoute(key) },
                enabled = enabled,
                modifier = (itemModifiers[key] ?: Modifier).fillMaxWidth(),
            ) {
                // Unspecified takes the button's own content colour, which is the disabled one while disabled.
                Text(label, color = if (selected) MaterialTheme.colorScheme.primary else if (enabled) MaterialTheme.colorScheme.onSurface else Color.Unspecified)
            }
        }
        if (!hasPaidPlan) {
            TextButton(onClick = onUpgrade, enabled = enabled) { Text("Upgrade") }
        }
    }
}

/** A route with nothing to show for this account. */
@Composable
fun PlaceholderScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Not available yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

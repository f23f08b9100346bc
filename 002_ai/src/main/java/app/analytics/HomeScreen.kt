/*
 * Shows the signed-in or guest home UI with its recorder, snackbars, device dialogs,
 * notifications, coachmarks and panels. RootContent reads the account and guest repositories and
 * picks a Koin scope, preferring the account's. It counts open overlays through a NavBack counter
 * and composes HomeScreen inside that scope, with a scrim above it. HomeScreen keeps the route and
 * panel flags in remembered Compose state and shows one screen per route. Opening an upgrade sets
 * awaitingPlanChange, which starts a polling effect that ends when the plan changes or the tries
 * run out.
 */
package app.analytics

import ai.garvozo.auth.UserAccountDto
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.LocalKoinScope
import org.koin.compose.koinInject
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.notification_content_speaker
import garvozo.composeapp.generated.resources.notification_content_text
import garvozo.composeapp.generated.resources.notification_keyword_title
import garvozo.composeapp.generated.resources.notification_message_base
import garvozo.composeapp.generated.resources.speaker_default_name
import garvozo.composeapp.generated.resources.device_default

/**
 * The default is a no-op lambda, so calling it outside HomeScreen's provider does nothing; inside
 * it, the lambda sets showUpgradePanel to true.
 */
val LocalOpenUpgradePanel = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
fun RootContent(
    notify: (title: String, body: String) -> Unit,
) {
    val accounts = koinInject<AccountRepository>()
    val guest = koinInject<SessionRepository>()
    // Until the flow emits, the state is AccountState.Unknown, which is neither Active nor
    // Inactive, so HomeScreen is not composed on those first frames.
    val uiState by accounts.state.collectAsState(AccountState.Unknown)
    // Non-null only when the state is AccountState.Active; any other state yields null.
    val account = (uiState as? AccountState.Active)?.session?.account
    val userAccount by accounts.userAccount.collectAsState()
    // Counts overlays pushed through NavBack; it is remembered, so the count survives
    // recomposition, and writing it recomposes RootContent.
    var backStackDepth by remember { mutableStateOf(0) }
    val navBack =
        remember {
            // Built once by remember, so children always receive the same NavBack instance; its
            // methods write the depth state directly. For example, two pushes and one pop leave
            // depth 1, so overlayOpen stays true.
            object : NavBack {
                override fun push() {
                    backStackDepth++
                }

                override fun pop() {
                    // Extra pops are ignored, so the depth never goes below 0.
                    if (backStackDepth > 0) backStackDepth--
                }
            }
        }
    val overlayOpen = backStackDepth > 0
    val accountScope by accounts.sessionScope.collectAsState()
    val guestScope by guest.sessionScope.collectAsState()
    CompositionLocalProvider(LocalNavBackTracker provides navBack) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The signed-in account's scope takes priority over the guest scope.
            val scope = accountScope ?: guestScope
            // A guest has no account, a signed-out account state and no account scope.
            val isGuest = account == null && uiState is AccountState.Inactive && accountScope == null
            // HomeScreen is composed only with an account or as a guest, and only once a Koin
            // scope exists, taken from the signed-in account first, else the guest.
            if ((account != null || isGuest) && scope != null) {
                CompositionLocalProvider(
                    LocalKoinScope provides scope,
                ) {
                    HomeScreen(
                        notify = notify,
                        account = account,
                        userAccount = userAccount,
                        overlayOpen = overlayOpen,
                        isGuest = isGuest,
                    )
                }
            }
            // Declared after the content in the Box so it draws on top, and composed even when
            // HomeScreen is not.
            NavBackScrim(overlayOpen)
        }
    }
}

@Composable
private fun HomeScreen(
    notify: (title: String, body: String) -> Unit,
    account: AccountSession?,
    userAccount: UserAccountDto?,
    overlayOpen: Boolean,
    isGuest: Boolean = false,
) {
    val sessionController = koinInject<SessionController>()
    val recorder = koinInject<RecorderViewModel>()
    koinInject<RecorderService>()
    val recorderState by recorder.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // A plain string is used as is and a resource is resolved during composition; null when the
    // recorder has no message.
    val recorderMessage =
        recorderState.message?.let {
            when (it) {
                is MessageText.Str -> it.value
                is MessageText.Res -> stringResource(it.value)
            }
        }
    // Null when the session has no error, otherwise the text produced by sessionErrorMessage.
    val sessionError = sessionController.state.collectAsState().value.error?.let { sessionErrorMessage(it) }

    var showOutputDevices by remember { mutableStateOf(false) }
    var showInputDevices by remember { mutableStateOf(false) }

    if (showInputDevices) {
        // Falls back to the default device label when the selected id is null or matches no listed
        // device.
        val deviceName =
            recorderState.inputDevices.firstOrNull { it.id == recorderState.selectedInputId }?.name
                ?: stringResource(Res.string.device_default)
        InputDeviceDialog(
            recorderState.selectedInputId,
            recorderState.selectedOutputId,
            deviceName,
            { showInputDevices = false },
        )
    }

    if (showOutputDevices) {
        val deviceName =
            recorderState.outputDevices.firstOrNull { it.id == recorderState.selectedOutputId }?.name
                ?: stringResource(Res.string.device_default)
        OutputDeviceDialog(
            recorderState.selectedOutputId,
            deviceName,
            { showOutputDevices = false },
        )
    }

    // showSnackbar suspends until the snackbar is dismissed, and only then is the error cleared.
    // Clearing sets the key back to null, which reruns the effect with nothing to do, so a later
    // error with the same text still gets shown.
    LaunchedEffect(sessionError) {
        if (sessionError != null) {
            snackbarHostState.showSnackbar(sessionError)
            sessionController.onAction(SessionAction.ErrorShown)
        }
    }

    // Same pattern as the session error: show the message, then clear it so the key returns to
    // null and the same text can trigger again later.
    LaunchedEffect(recorderMessage) {
        if (recorderMessage != null) {
            snackbarHostState.showSnackbar(recorderMessage)
            recorder.onAction(RecordingAction.ClearSnackbar())
        }
    }

    // These are read here because stringResource is composable and cannot be called inside the
    // LaunchedEffect below.
    val keywordNotificationTitle = stringResource(Res.string.notification_keyword_title)
    val keywordNotificationBody = stringResource(Res.string.notification_message_base)
    val speakerContent = stringResource(Res.string.notification_content_speaker)
    val keywordNotificationContent = stringResource(Res.string.notification_content_text)
    val speakerTitle = stringResource(Res.string.speaker_default_name)

    // Notify about the newest keyword hit whenever the list grows or shrinks.
    LaunchedEffect(recorderState.keywordHits.size) {
        // When the list shrinks but is not empty, the hit that is now last is notified again; an
        // empty list sends nothing.
        val hit = recorderState.keywordHits.lastOrNull()
        if (hit != null) {
            // A speaker of -1 means no speaker. Otherwise a stored name is used, or else the
            // default title is formatted with the index; for example, speaker 2 with no stored
            // name gives speakerTitle formatted with 2.
            val speaker =
                if (hit.speaker != -1) {
                    recorderState.speakerNames[hit.speaker] ?: String.format(speakerTitle, hit.speaker)
                } else {
                    null
                }
            val body =
                if (speaker != null) {
                    String.format(speakerContent, speaker, hit.text)
                } else {
                    String.format(keywordNotificationContent, hit.text)
                }
            // The title and body go to the caller's notify callback; the body format receives the
            // keyword first and then the speaker or text line.
            notify(keywordNotificationTitle, String.format(keywordNotificationBody, hit.keyword, body))
        }
    }

    // Routes are plain strings, and any value the when below does not list shows RecordScreen.
    var route by remember { mutableStateOf("record") }
    var showWorkspacePanel by remember { mutableStateOf(false) }
    var showUpgradePanel by remember { mutableStateOf(false) }

    // False while the user account has not loaded, so paid-only screens and coachmarks stay off
    // until it arrives.
    val hasPaidPlan = userAccount != null && userAccount.plan != Plan.Free
    val coachmarkHost = rememberCoachmarkHost()
    // The third argument is true only on the record route while not recording, with no overlay and
    // no panel open; it is recomputed on each composition.
    val recordCoachmark =
        rememberCoachmark(
            "record_v1",
            true,
            route == "record" && !recorderState.isRecording && !overlayOpen && !showUpgradePanel && !showWorkspacePanel,
            coachmarkHost,
        )
    val paidFeaturesCoachmark =
        rememberCoachmark(
            "paid_features_v1",
            true,
            hasPaidPlan && !recorderState.isRecording && !overlayOpen && !showUpgradePanel && !showWorkspacePanel,
            coachmarkHost,
        )

    val accountRepository = koinInject<AccountRepository>()
    val windowInfo = LocalWindowInfo.current

    // Restarts when the window info or the account changes. Guests skip it. snapshotFlow emits the
    // current focus first, so an already focused window reloads at once, and each later regain of
    // focus reloads again.
    LaunchedEffect(windowInfo, account) {
        if (account == null) return@LaunchedEffect
        snapshotFlow { windowInfo.isWindowFocused }
            .collect { focused ->
                if (focused) accountRepository.reloadAccount()
            }
    }

    // Set to true by the upgrade panel's callback and set back to false by the polling effect when
    // that effect finishes.
    var awaitingPlanChange by remember { mutableStateOf(false) }

    // After an upgrade was started, refresh the account until its plan changes (at most 30 tries, 3 s apart).
    LaunchedEffect(awaitingPlanChange) {
        if (!awaitingPlanChange) return@LaunchedEffect
        // Captures the plan and billing plan before the refresh, as the baseline that planChanged
        // compares against.
        val initial = accountRepository.userAccount.value
        val initialPlan = initial?.plan
        val initialBillingPlan = initial?.billingPlan

        // A missing current account counts as unchanged, so polling continues.
        fun planChanged(): Boolean {
            val current = accountRepository.userAccount.value ?: return false
            return current.plan != initialPlan || current.billingPlan != initialBillingPlan
        }

        // runCatching swallows a failed refresh, and the result is still checked once before
        // polling begins.
        runCatching { accountRepository.refreshAccount() }
        if (planChanged()) {
            awaitingPlanChange = false
            return@LaunchedEffect
        }
        // Up to 30 reloads 3000 ms apart, about 90 s in total. Each exit clears the flag, which
        // restarts this effect with an early return and lets a later upgrade start polling again.
        repeat(30) {
            delay(3000L)
            accountRepository.reloadAccount()
            if (planChanged()) {
                awaitingPlanChange = false
                return@LaunchedEffect
            }
        }
        awaitingPlanChange = false
    }

    // Descendants call LocalOpenUpgradePanel to show the sliding panel, and use LocalCoachmarkHost
    // to reach this screen's coachmark host.
    CompositionLocalProvider(
        LocalOpenUpgradePanel provides { showUpgradePanel = true },
        LocalCoachmarkHost provides coachmarkHost,
    ) {
        Scaffold(
            modifier = Modifier.fillMaxWidth(),
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(padding),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // The navigation's upgrade action calls openUpgrade on this repository
                            // with the "nav_footer" source, not the local upgrade panel.
                            val sessionRepository = koinInject<SessionRepository>()
                            // Navigation is enabled only while not recording and with no overlay
                            // open. The map attaches coachmark targets to the history and keywords
                            // entries.
                            SideNavigation(
                                route,
                                { route = it },
                                !recorderState.isRecording && !overlayOpen,
                                recorderState.isRecording,
                                account,
                                userAccount,
                                { showWorkspacePanel = true },
                                isGuest,
                                hasPaidPlan,
                                { sessionRepository.openUpgrade("nav_footer") },
                                mapOf(
                                    "history" to Modifier.coachmarkTarget(recordCoachmark, "history"),
                                    "keywords" to Modifier.coachmarkTarget(paidFeaturesCoachmark, "keywords"),
                                ),
                                Modifier.coachmarkTarget(paidFeaturesCoachmark, "workspace"),
                            )
                            // weight(1f) gives the content pane the row width left over after the
                            // navigation.
                            Box(modifier = Modifier.weight(1f)) {
                                when (route) {
                                    "record" ->
                                        RecordScreen(
                                            recorder,
                                            sessionController,
                                            { showOutputDevices = true },
                                            { showInputDevices = true },
                                            recordCoachmark,
                                        )
                                    "history" -> PlaceholderScreen()
                                    "keywords" ->
                                        if (!hasPaidPlan) {
                                            // The keywords route shows a placeholder until the
                                            // account has a paid plan.
                                            PlaceholderScreen()
                                        } else {
                                            KeywordsScreen()
                                        }
                                    "settings" -> SettingsScreen(onOpenModelSelection = { route = "model_selection" })
                                    "model_selection" ->
                                        ModelSelectionScreen(onBack = { route = "settings" }, showBack = true)
                                    "profile" ->
                                        if (isGuest) {
                                            // Guests have no profile, so a placeholder is shown
                                            // instead.
                                            PlaceholderScreen()
                                        } else {
                                            ProfileScreen()
                                        }
                                    else ->
                                        RecordScreen(
                                            recorder,
                                            sessionController,
                                            { showOutputDevices = true },
                                            { showInputDevices = true },
                                            recordCoachmark,
                                        )
                                }
                            }
                        }
                    }
                }
                // Only signed-in accounts get the workspace panel, so the callback that opens it
                // does nothing visible for guests.
                if (account != null) {
                    WorkspacePanel(showWorkspacePanel, { showWorkspacePanel = false })
                }
                // A horizontal slide offset equal to the full width makes the panel enter from and
                // leave to the right edge, fading as it moves.
                AnimatedVisibility(
                    visible = showUpgradePanel,
                    modifier = Modifier.fillMaxSize(),
                    enter = slideInHorizontally { it } + fadeIn(),
                    exit = slideOutHorizontally { it } + fadeOut(),
                ) {
                    UpgradePanel(
                        userAccount?.plan,
                        { showUpgradePanel = false },
                        { awaitingPlanChange = true },
                    )
                }
                // Coachmarks and their host come last in the Box so they draw above the panels and
                // the content.
                Coachmark(recordCoachmark, RecordCoachmark.content)
                Coachmark(paidFeaturesCoachmark, PaidFeaturesCoachmark.content)
                CoachmarkHost(coachmarkHost)
            }
        }
    }
}

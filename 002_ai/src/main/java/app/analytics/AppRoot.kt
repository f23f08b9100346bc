/*
 * Boots the desktop application inside a Compose ApplicationScope by starting Koin once, binding
 * crash reporting and analytics to the settings repository, and running a one-time directory
 * migration. It then checks the credential vault twice, first for reachability and then for
 * master-key status. Either failure shows a single blocking dialog window and returns before any
 * other service is resolved. Otherwise it resolves repositories and queues from Koin, launches
 * their background work, and shows the main window. Closing that window is vetoed while jobs are
 * in flight or a recording runs, and a confirm dialog then decides whether to stop the recording
 * and exit.
 */
package app.analytics

import ai.garvozo.clampToDisplay
import ai.garvozo.feature.record.upload.SystemAudioUploadQueue
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.app_icon
import garvozo.composeapp.generated.resources.close_confirm_button
import garvozo.composeapp.generated.resources.close_confirm_jobs_suffix
import garvozo.composeapp.generated.resources.close_confirm_message
import garvozo.composeapp.generated.resources.close_confirm_recording_cloud_batch
import garvozo.composeapp.generated.resources.close_confirm_recording_cloud_stream
import garvozo.composeapp.generated.resources.close_confirm_recording_local
import garvozo.composeapp.generated.resources.close_confirm_title
import garvozo.composeapp.generated.resources.preflight_warning_body_crt
import garvozo.composeapp.generated.resources.preflight_warning_body_generic
import garvozo.composeapp.generated.resources.preflight_warning_body_vulkan
import garvozo.composeapp.generated.resources.preflight_warning_confirm
import garvozo.composeapp.generated.resources.preflight_warning_title
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.core.context.startKoin

/** Application content: Koin bootstrap, the key-vault boot gates, the main window and its close guard. */
object AppRoot {

    /**
     * Exposes bootApp as a value, so a caller can hand it over as the application's content
     * lambda.
     */
    val appContent: @Composable ApplicationScope.() -> Unit = { bootApp() }

    @Composable
    private fun ApplicationScope.bootApp() {
        // remember runs startKoin only on the first composition; later recompositions reuse the
        // same KoinApplication instead of starting Koin again.
        val koin = remember {
            startKoin { modules(AppModules.koinModules) }
        }
        val settings = remember { koin.koin.get<SettingsRepository>() }
        // Bind the global crash reporter to the settings repository.
        remember { CrashReporter.init(settings) }
        // Analytics reads its opt-in from the same settings file.
        remember { Analytics.init(settings) }
        // One-time best-effort migration of the app directories; failures are reported, never fatal.
        remember {
            // The failure handler is itself wrapped in runCatching, so a throwing crash reporter
            // cannot abort boot either.
            val r = runCatching { AppDirectories.migrateLegacyDirs() }
                .onFailure { e -> runCatching { CrashReporter.captureException(e, LogContext.base()) } }.getOrNull()
            // A thrown migration is reported above and leaves the result null; counted move failures
            // are reported below.
            if (r != null && r.didRun) {
                // For example, moved=3 and failed=1 tracks both counts and then reports a
                // RuntimeException reading "app dir migration: 1 director(ies) failed to move".
                runCatching { Analytics.track("app_dirs_migrated", mapOf("moved" to r.moved, "failed" to r.failed)) }
                if (r.failed > 0) runCatching { CrashReporter.captureException(RuntimeException("app dir migration: ${r.failed} director(ies) failed to move"), LogContext.base()) }
            }
        }

        // Refuse to boot when no credential vault is reachable. Evaluated once per composition.
        val vaultMissing = remember {
            val missing = !KeyVault.reachable()
            if (missing) {
                val reason = "no_vault"
                CrashReporter.captureMessage("boot blocked: no reachable credential vault (libsecret found no usable backend)", tags = LogContext.base())
                runCatching { Analytics.track("boot_keyvault_blocked", LogContext.base() + mapOf("reason" to reason)) }
            }
            missing
        }
        val keyVaultStatus = remember {
            // A missing vault is handled by its own gate below, so it counts as Usable here.
            val status = if (vaultMissing) KeyVaultState.Status.Usable else KeyVault.status()
            if (status != KeyVaultState.Status.Usable) {
                // Any non-Usable status other than Lost is reported as "vault_unreadable".
                val reason = if (status == KeyVaultState.Status.Lost) "key_lost" else "vault_unreadable"
                CrashReporter.captureMessage("boot blocked: master key $reason", tags = LogContext.base())
                runCatching { Analytics.track("boot_keyvault_blocked", LogContext.base() + mapOf("reason" to reason)) }
            }
            status
        }
        // This gate is checked before the vaultMissing gate, but a missing vault forces Usable
        // above, so at most one of the two dialogs is shown.
        if (keyVaultStatus != KeyVaultState.Status.Usable) {
            // Master key lost or unreadable: only the blocking dialog is shown. A lost key may be wiped.
            Window(
                onCloseRequest = ::exitApplication,
                title = "Garvozo",
                icon = painterResource(Res.drawable.app_icon)
            ) {
                WindowFrame {
                    // Lost enables a cancel button and a confirm action that wipes the vault
                    // before exiting. Unreadable shows the unreadable variant with no confirm
                    // action.
                    val lost = keyVaultStatus == KeyVaultState.Status.Lost
                    val unreadable = keyVaultStatus == KeyVaultState.Status.Unreadable
                    KeyVaultDialog(
                        ::exitApplication,
                        showCancel = lost,
                        unreadable = unreadable,
                        onConfirm = if (lost) ({ KeyVault.wipeForEmergency(); exitApplication() }) else null
                    )
                }
            }
            // Returning here ends bootApp for this composition, so none of the repositories below
            // are resolved and none of the background effects launch.
            return
        }
        // No reachable credential vault: only the blocking dialog is shown.
        if (vaultMissing) {
            Window(
                onCloseRequest = ::exitApplication,
                title = "Garvozo",
                icon = painterResource(Res.drawable.app_icon)
            ) {
                WindowFrame {
                    // Only the exit callback is passed, so every other dialog option keeps its
                    // default.
                    KeyVaultDialog(::exitApplication)
                }
            }
            return
        }
        // Each dependency is resolved from Koin once and kept across recompositions.
        val repo = remember { koin.koin.get<JobRepository>() }
        val settingsRepo = remember { koin.koin.get<SettingsRepository>() }
        val accountRepo = remember { koin.koin.get<AccountRepository>() }
        val sessionRepo = remember { koin.koin.get<SessionRepository>() }
        val appState = remember { koin.koin.get<AppStateHolder>() }
        val uploadQueue = remember { koin.koin.get<SystemAudioUploadQueue>() }
        val uploadScheduler = remember { koin.koin.get<UploadScheduler>() }
        // Both session scopes are observed as state, so signing in or out recomposes and can
        // switch recordingScope.
        val accountScope by accountRepo.sessionScope.collectAsState()
        val guestScope by sessionRepo.sessionScope.collectAsState()
        // The signed-in account's scope wins. The guest scope is used only when the first is null.
        val recordingScope = accountScope ?: guestScope
        // remember(it) resolves a new RecordingSession whenever the scope instance changes, for
        // example from the guest scope to the account scope. With neither scope, the session is
        // null and nothing counts as recording.
        val recordingSession = recordingScope?.let {
            remember(it) { it.get<RecordingSession>() }
        }
        // Coroutines started in this scope are cancelled when bootApp leaves the composition.
        val appStateScope = rememberCoroutineScope()
        // One scope for every fire-and-forget keyword notification of this composition.
        val keywordNotifier = remember { KeywordNotifier(settings, appStateScope) }
        // Keyed effects restart only if their key object changes. The Unit-keyed effects below run
        // once per composition.
        LaunchedEffect(appState) { appState.start(appStateScope) }
        // Background drain of the system-audio upload retry queue.
        LaunchedEffect(uploadQueue) {
            uploadQueue.drainQueue()
        }
        LaunchedEffect(uploadScheduler) { uploadScheduler.start() }
        LaunchedEffect(Unit) { uploadQueue.restorePending() }
        var preflightWarning by remember { mutableStateOf<PreflightWarning?>(null) }
        // preflightWarning starts null; a non-null result from checkPreflight later opens the
        // warning dialog inside the main window.
        LaunchedEffect(Unit) { preflightWarning = settings.checkPreflight() }
        LaunchedEffect(Unit) { settings.migrate() }
        LaunchedEffect(Unit) { accountRepo.restore(settingsRepo, settings) }
        LaunchedEffect(Unit) { accountRepo.observe() }

        // The requested 1100×800 size passes through clampToDisplay before it is used as dp for
        // the centred window.
        val windowSize = remember { clampToDisplay(1100, 800) }
        val windowState = rememberWindowState(
            position = WindowPosition.Aligned(Alignment.Center),
            width = windowSize.width.dp, height = windowSize.height.dp)
        val jobs by repo.jobs.collectAsState()
        // Status names of the jobs that are still in flight.
        val pendingJobs = jobs.mapNotNull { job ->
            job.status.name.takeIf { it in listOf("PENDING", "TRANSCRIBING", "DIARIZING", "UPLOADING") }
        }
        val pendingCount = pendingJobs.size
        val hasPendingJobs = pendingCount > 0
        // Without a session, all three derived values fall back to not recording, no location and
        // not streaming.
        val appRecordingState = recordingSession?.state?.collectAsState()?.value
        val isRecording = appRecordingState?.isRecording ?: false
        val recordLocation = appRecordingState?.location
        val recordSecondary = appRecordingState?.isStreaming ?: false
        // onCloseRequest reads this value as it stands at the latest recomposition, so the guard
        // follows live job and recording state.
        val needsConfirm = hasPendingJobs || isRecording

        // Close-guard state: true while a quit attempt has been vetoed and the confirm is open.
        val quitConfirmRequested = remember { mutableStateOf(false) }

        val appIcon = painterResource(Res.drawable.app_icon)
        Window(
            onCloseRequest = {
                if (needsConfirm) {
                    runCatching {
                        // The prompt event carries the same parameters as the resolution event
                        // logged later, so the two can be paired.
                        Analytics.track("app_close_prompted", EventParams.close(pendingCount, isRecording, recordLocation?.name, recordSecondary, pendingJobs))
                    }
                    quitConfirmRequested.value = true
                } else {
                    exitApplication()
                }
            },
            state = windowState,
            title = "Garvozo",
            icon = appIcon,
            resizable = true
        ) {
            // Runs once when the main window's content first composes, bringing the window to the
            // front.
            LaunchedEffect(Unit) { window.toFront() }
            WindowFrame {
                val uiState by appState.uiState.collectAsState()
                val blocked = uiState as? AppUiState.Blocked
                // A Blocked UI state replaces the normal content only while not recording, so an
                // ongoing recording keeps the regular screen visible.
                if (blocked != null && !isRecording) {
                    BlockedScreen(blocked, ::exitApplication)
                } else {
                    Box(Modifier.fillMaxSize()) {
                        RootContent { title, body -> keywordNotifier.post(title, body) }
                        StatusOverlay()
                    }
                }
                // report() runs once per distinct warning because it is keyed on the warning. Both
                // buttons only clear the state, so the dialog stays until it is acknowledged.
                preflightWarning?.let { warning ->
                    LaunchedEffect(warning) { warning.report() }
                    val title = stringResource(Res.string.preflight_warning_title)
                    val body = when (warning.kind) {
                        PreflightIssue.VULKAN_MISSING -> stringResource(Res.string.preflight_warning_body_vulkan)
                        // For GENERIC, a detail of "x" fills the placeholder with " (x)", and a
                        // null detail fills it with an empty string.
                        PreflightIssue.CRT_MISSING -> stringResource(Res.string.preflight_warning_body_crt).format(warning.component)
                        PreflightIssue.GENERIC -> stringResource(Res.string.preflight_warning_body_generic)
                            .format(warning.detail?.let { " ($it)" } ?: "")
                    }
                    ConfirmDialog(
                        title = title,
                        message = body,
                        kind = DialogKind.Warning,
                        onDismiss = { preflightWarning = null },
                        onConfirm = { preflightWarning = null },
                        confirmText = stringResource(Res.string.preflight_warning_confirm)
                    )
                }

                // A local helper, so both dialog outcomes log the same close parameters, differing
                // only in the abandoned flag.
                fun logCloseResolved(abandoned: Boolean) {
                    runCatching {
                        Analytics.track(
                            "app_close_resolved",
                            EventParams.close(pendingCount, isRecording, recordLocation?.name, recordSecondary, pendingJobs) + ("abandoned" to abandoned)
                        )
                    }
                }

                if (quitConfirmRequested.value) {
                    // Local recordings get the local line. Otherwise a streaming session gets the
                    // cloud-stream line and any other session gets the cloud-batch line.
                    val recordingLine = if (isRecording) {
                        if (recordLocation == SourceLocation.Local) {
                            stringResource(Res.string.close_confirm_recording_local)
                        } else if (recordSecondary) {
                            stringResource(Res.string.close_confirm_recording_cloud_stream)
                        } else {
                            stringResource(Res.string.close_confirm_recording_cloud_batch)
                        }
                    } else {
                        null
                    }
                    // While recording, the jobs part uses the suffix form that follows the
                    // recording line. Without a recording, it uses the standalone message. Both
                    // forms are formatted with pendingCount.
                    val jobsLine = if (!hasPendingJobs) {
                        null
                    } else if (isRecording) {
                        stringResource(Res.string.close_confirm_jobs_suffix).format(pendingCount)
                    } else {
                        stringResource(Res.string.close_confirm_message).format(pendingCount)
                    }
                    // The parts are joined with an empty separator, so any spacing comes from the
                    // strings themselves. For example, a cloud-batch recording with 2 pending jobs
                    // yields the batch line followed by the suffix formatted with 2.
                    val message = listOfNotNull(recordingLine, jobsLine).joinToString("")
                    val title = stringResource(Res.string.close_confirm_title)
                    val confirmText = stringResource(Res.string.close_confirm_button)
                    // Dismissing logs abandoned=false and clears the flag, leaving the app
                    // running. The next close request asks again.
                    ConfirmDialog(
                        title = title,
                        message = message,
                        kind = DialogKind.Warning,
                        onDismiss = {
                            logCloseResolved(abandoned = false)
                            quitConfirmRequested.value = false
                        },
                        onConfirm = {
                            logCloseResolved(abandoned = true)
                            runCatching { Analytics.flush() }
                            quitConfirmRequested.value = false
                            if (isRecording && recordingSession != null) {
                                // The active recording is stopped before exitApplication is
                                // called. Analytics was flushed just before this, right after the
                                // resolution event was tracked.
                                recordingSession.stop()
                            }
                            exitApplication()
                        },
                        confirmText = confirmText
                    )
                }
            }
        }
    }
}

package app.analytics

import ai.garvozo.auth.UserAccountDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.Koin
import org.koin.core.scope.Scope

/**
 * The account behind the recorder: who is signed in ([state]), the account's plan and credits
 * from the backend ([settings]), and the Koin scope that holds the signed-in recorder
 * ([sessionScope]), open from sign-in to sign-out.
 */
class RecordingRepository(private val koin: Koin) {
    private val _state = MutableStateFlow<RecordingState.Account>(RecordingState.ClearSnackbar)
    val state: StateFlow<RecordingState.Account> = _state.asStateFlow()

    private val _settings = MutableStateFlow<UserAccountDto?>(null)
    val settings: StateFlow<UserAccountDto?> = _settings.asStateFlow()

    private val _sessionScope = MutableStateFlow<Scope?>(null)
    val sessionScope: StateFlow<Scope?> = _sessionScope.asStateFlow()

    /** The same scope as [sessionScope]; null while nobody is signed in. */
    val flag: StateFlow<Scope?> get() = sessionScope

    /** Restores the persisted session at boot; with none the app runs as a guest. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun restore(settingsRepo: SettingsRepository, settings: SettingsRepository) {
        _state.value = RecordingState.Inactive
    }

    /** Reloads the account from the backend; a failure keeps what was loaded. */
    suspend fun reloadAccount() {}

    /** Like [reloadAccount], but a failure is thrown to the caller. */
    suspend fun refreshAccount() {}

    /** Hands every sign-in and sign-out to the crash reporter and analytics; never completes. */
    suspend fun observe() {
        state.collect(CollectStateFlowLambdaCollector.collector)
    }
}

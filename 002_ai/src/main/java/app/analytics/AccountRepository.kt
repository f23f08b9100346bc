package app.analytics

import ai.garvozo.auth.AuthApiException
import ai.garvozo.auth.UserAccountDto
import common.AppEvent
import common.AppEvents
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.koin.core.scope.Scope

/** Whether someone is signed in, as [AccountRepository.state] reports it. */
sealed interface AccountState {
    /** A signed-in [session]. */
    data class Active(val session: AuthSession) : AccountState

    /** Nobody is signed in: the app runs as a guest. */
    data object Inactive : AccountState

    /** Not known yet: the persisted session has not been read. */
    data object Unknown : AccountState
}

/**
 * The account behind the recorder: who is signed in ([state]), the account's plan and credits
 * from the backend ([userAccount]), and the Koin scope that holds the signed-in recorder
 * ([sessionScope]), open from sign-in to sign-out. The session itself is kept in [store].
 */
class AccountRepository(
    private val koin: Koin,
    private val api: BackendClient,
    private val store: SessionStore = SessionStore(),
) {
    private val _state = MutableStateFlow<AccountState>(AccountState.Unknown)
    val state: StateFlow<AccountState> = _state.asStateFlow()

    private val _userAccount = MutableStateFlow<UserAccountDto?>(null)
    val userAccount: StateFlow<UserAccountDto?> = _userAccount.asStateFlow()

    private val _sessionScope = MutableStateFlow<Scope?>(null)
    val sessionScope: StateFlow<Scope?> = _sessionScope.asStateFlow()

    /** Restores the persisted session at boot; with none the app runs as a guest. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun restore(settingsRepo: SettingsRepository, settings: SettingsRepository) {
        // With no saved session the state moves from Unknown to Inactive, and nothing else is
        // touched.
        val session = store.load() ?: return run { _state.value = AccountState.Inactive }
        // Set first, because the account request below is authorized with it.
        api.token = session.accessToken
        try {
            refreshAccount()
        } catch (e: AuthApiException.InvalidGrant) {
            // The backend no longer knows the session (signed out elsewhere): start as a guest.
            end()
            return
        } catch (e: AuthApiException) {
            // Offline: keep the session; the account loads on a later reload.
        }
        // Reached both online and offline, so an offline start is signed in with no userAccount
        // loaded.
        open(session)
    }

    /** Makes [session] the signed-in one: its token, its recorder scope and its account. */
    suspend fun signIn(session: AuthSession) {
        api.token = session.accessToken
        // A failed load is swallowed, so sign-in goes ahead even when the account cannot be
        // fetched.
        reloadAccount()
        open(session)
    }

    /** Signs out: tells the backend, closes the account's scope and forgets the saved session. */
    suspend fun signOut() {
        // Neither the backend's answer nor a failure stops the local sign-out.
        runCatching { api.request(HttpMethod.Post, "/auth/signout") }
        // The next account starts with none of this one's workspaces.
        koin.get<SettingsRepository>().run { clearWorkspaces(); setActiveWorkspaceId(null) }
        val scope = _sessionScope.value
        end()
        // Closed after the guest scope took over, so nothing resolves from it any more.
        scope?.close()
        // Per-account state elsewhere (history) clears itself on this.
        AppEvents.flow.tryEmit(AppEvent.Reset)
    }

    /** Reloads the account from the backend; a failure keeps what was loaded. */
    suspend fun reloadAccount() {
        try {
            refreshAccount()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** Like [reloadAccount], but a failure is thrown to the caller. */
    suspend fun refreshAccount() {
        _userAccount.value = api.request(HttpMethod.Get, "/account").body<UserAccountDto>()
    }

    /** Hands every sign-in and sign-out to the crash reporter and analytics; never completes. */
    suspend fun observe(): Unit = coroutineScope {
        // The plan tag follows each account change, and is null while no account is loaded.
        launch { userAccount.collect { CrashReporter.setPlanTag(it?.plan?.name) } }
        state.collect(AccountReporter.collector)
    }

    private fun open(session: AuthSession) {
        // One Koin scope per user id; getOrCreateScope reuses an open scope with that id.
        _sessionScope.value = koin.getOrCreateScope(session.account.userId, AppModules.sessionScope)
        // The scope is set before the state turns Active, so a collector of state finds it ready.
        _state.value = AccountState.Active(session)
    }

    private fun end() {
        // Forgets the session on disk and in memory. Closing the scope is left to the caller.
        store.delete()
        api.token = null
        _state.value = AccountState.Inactive
        _sessionScope.value = null
        _userAccount.value = null
    }
}

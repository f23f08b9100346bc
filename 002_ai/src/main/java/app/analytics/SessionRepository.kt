package app.analytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.koin.core.Koin
import org.koin.core.scope.Scope

/**
 * The guest side of the app: the Koin scope that holds the recorder while nobody is signed in,
 * open for the app's lifetime, and the way to the upgrade page.
 */
class SessionRepository(koin: Koin) {
    /**
     * The guest scope is created together with the repository, so this flow's first value is never
     * null.
     */
    private val _sessionScope = MutableStateFlow<Scope?>(koin.createScope("guest", AppModules.sessionScope))
    val sessionScope: StateFlow<Scope?> = _sessionScope.asStateFlow()

    /** Opens the plans page in the browser; [source] says which control asked. */
    fun openUpgrade(source: String) {
        // The event is tracked before the page opens, so it is recorded even if opening the
        // browser fails.
        Analytics.track("upgrade_opened", mapOf("source" to source))
        openUrl("${BackendConfig.baseUrl}/pricing?source=$source")
    }
}

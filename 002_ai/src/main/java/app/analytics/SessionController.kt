package app.analytics

import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the home screen tells the [SessionController]. */
sealed interface SessionAction {
    /** The current error was shown to the user. */
    data object ErrorShown : SessionAction
}

/** Session-level outcome of the backend: the error to show once. */
class SessionController {
    /** The error waiting to be shown, if any. */
    data class State(val error: ApiError? = null)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun onAction(action: SessionAction) {
        /**
         * The sealed interface makes this when exhaustive, so a new SessionAction will not compile
         * until it is handled here.
         */
        when (action) {
            // The error is cleared only after the screen reports it shown, which makes it show
            // once. A later report replaces any error still unshown.
            SessionAction.ErrorShown -> _state.update { it.copy(error = null) }
        }
    }

    /** A session's server [error], to show once. */
    fun report(error: ApiError) = _state.update { it.copy(error = error) }
}

/** The text shown for a session [error]: the server's code, or what failed to reach it. */
@Composable
fun sessionErrorMessage(error: ApiError): String = when (error) {
    is ApiError.Server -> extractErrorText(error) ?: "Server error (${error.response.status})"
    is ApiError.Network -> "Can't reach the server: ${error.cause.message ?: error.cause::class.simpleName}"
}

package common

/** App-wide events. */
sealed interface AppEvent {
    /** The account went away (sign-out): per-account state is cleared. */
    data object Reset : AppEvent
}

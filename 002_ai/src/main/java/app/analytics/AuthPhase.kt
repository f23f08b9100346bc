package app.analytics

/**
 * The phase of the sign-in flow that failed. Each [label] is the string
 * reported for that phase.
 */
enum class AuthPhase(val label: String) {
    /** Binding the 127.0.0.1 callback server + reading its port. */
    BIND("bind_loopback"),
    /** Building the authorize URL. */
    BUILD_URL("build_auth_url"),
    /** Opening the system browser. */
    OPEN_BROWSER("open_browser"),
    /** Waiting for the `?state=…&code=…` callback (timeout / state mismatch). */
    AWAIT_CALLBACK("await_callback"),
}

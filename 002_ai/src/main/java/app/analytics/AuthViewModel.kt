package app.analytics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garvozo.composeapp.generated.resources.Res
import garvozo.composeapp.generated.resources.auth_error_generic
import garvozo.composeapp.generated.resources.auth_error_invalid_email
import garvozo.composeapp.generated.resources.auth_error_network
import garvozo.composeapp.generated.resources.auth_error_otp_invalid
import garvozo.composeapp.generated.resources.auth_error_otp_too_short
import garvozo.composeapp.generated.resources.auth_error_rate_limit
import garvozo.composeapp.generated.resources.auth_error_timeout
import org.jetbrains.compose.resources.StringResource

/**
 * Owns the login screen's state — OAuth providers and the email OTP flow.
 *
 * UI events arrive through [onIntent]; errors are classified to stable
 * [StringResource] ids so the view can compose `stringResource(...)`
 * inside `@Composable` scope.
 *
 * **Event delivery.** [eventFlow] emits [AuthEvent.NavigateHome] once per
 * successful sign-in. The VM does NOT navigate itself.
 *
 * **Race / lifetime.** A monotonic attempt id guards against stale OAuth
 * coroutines after a newer attempt started, and the resend countdown is
 * cancelled explicitly via [AuthIntent.Cancel].
 *
 * An optional [CoroutineScope] may be injected; when it is null, work runs
 * in [viewModelScope].
 */
internal class AuthViewModel(
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope? = null,
) : ViewModel() {
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * One-shot navigation intent. Capacity 1, dropping the oldest — the
     * latest emission stays pending until the screen collects.
     */
    private val _eventFlow = Channel<AuthEvent>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * receiveAsFlow delivers each event to only one collector, so a second collector competes for
     * events rather than also receiving them.
     */
    val eventFlow: Flow<AuthEvent> = _eventFlow.receiveAsFlow()

    /** Owns the OTP resend countdown. Cancelled on terminal transitions. */
    private var countdownJob: Job? = null

    /** Tracks the in-flight OAuth coroutine so a second tap cancels the first. */
    private var oauthJob: Job? = null

    /**
     * Monotonic attempt id — prevents a second tap's coroutine from
     * being overwritten by a late return from the first.
     */
    private var attemptId: Int = 0

    /** The injected scope, or [viewModelScope] when none was given. */
    private val launchScope: CoroutineScope
        get() = scope ?: viewModelScope

    /**
     * Dispatch a UI intent. This is the way external sources (Compose
     * TextFields, button taps) mutate [uiState].
     */
    fun onIntent(intent: AuthIntent) {
        when (intent) {
            is AuthIntent.SetEmail -> _uiState.update { it.copy(userEmail = intent.email, error = null) }
            is AuthIntent.SetCode  -> {
                // Non-digits are dropped before truncating, so a pasted "123-456" becomes
                // "123456"; input longer than OTP_LENGTH keeps only the first six digits.
                val digits = intent.code.filter { ch -> ch.isDigit() }.take(OTP_LENGTH)
                _uiState.update { s -> s.copy(otp = s.otp.copy(code = digits, error = null)) }
            }
            AuthIntent.GoogleSignIn    -> {
                Analytics.track("auth_login_attempt_google")
                launchOAuthProvider("google") { authRepository.signInWithGoogle() }
            }
            AuthIntent.AppleSignIn     -> {
                Analytics.track("auth_login_attempt_apple")
                launchOAuthProvider("apple") { authRepository.signInWithApple() }
            }
            AuthIntent.MicrosoftSignIn -> {
                Analytics.track(
                    "auth_login_attempt_microsoft",
                    mapOf("method" to "microsoft"),
                )
                launchOAuthProvider("microsoft") { authRepository.signInWithMicrosoft() }
            }
            AuthIntent.SendCode        -> requestOtp(resend = false)
            AuthIntent.ResendCode      -> requestOtp(resend = true)
            AuthIntent.VerifyCode      -> verifyOtp()
            AuthIntent.Cancel          -> {
                countdownJob?.cancel()
                _uiState.update { it.copy(otp = OtpState()) }
            }
        }
    }

    // ─── OAuth ────────────────────────────────────────────────────────────

    /**
     * Launch an OAuth flow as a coroutine. Performs the sign-in call then
     * awaits the session so that by the time we navigate, the session is
     * available. Dedups rapid double-taps by cancelling the previous
     * in-flight job before starting a new one.
     */
    private fun launchOAuthProvider(providerName: String, call: suspend () -> Unit) {
        // Cancelling alone does not stop a call that ignores cancellation, which is why the
        // attempt id check follows the call as well.
        oauthJob?.cancel()
        // Incremented before launch so every coroutine captures its own id; a result is applied
        // only while its id still equals attemptId.
        val myAttempt = ++attemptId
        oauthJob = launchScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                call()
                // A newer attempt superseded this one; leave its state alone.
                if (myAttempt != attemptId) return@launch
                // Wait for the session to settle before navigating.
                val session = authRepository.awaitSession()
                // A null session is treated as a timeout rather than an exception, so it never
                // reaches the catch block or the crash reporter.
                if (session == null) {
                    // Callback came back empty — surface the same copy as a
                    // hard OAuth timeout so users have a consistent retry signal.
                    Analytics.track(
                        "auth_login_failed",
                        mapOf(
                            "method" to providerName,
                            "error_class" to "OAuthCallbackTimeout",
                            "error_detail" to
                                "signInWith returned without a session " +
                                "(callback server expired before the browser redirect)",
                        ),
                    )
                    _uiState.update {
                        it.copy(isLoading = false, error = Res.string.auth_error_timeout)
                    }
                    return@launch
                }
                // Loading is cleared before the event is sent so the screen does not show a
                // spinner if navigation is deferred.
                _uiState.update { it.copy(isLoading = false) }
                Analytics.track(
                    "auth_login_succeeded",
                    mapOf("method" to providerName),
                )
                // Signal navigation (one-shot). The screen collects and pops.
                _eventFlow.trySend(AuthEvent.NavigateHome)
            } catch (e: Exception) {
                // Guard zombie: if a newer attempt superseded, or closing the screen cancelled this
                // one (its callback wait may still end in a timeout), drop result silently so we
                // don't stomp its state or report a failed login.
                if (myAttempt != attemptId || !isActive) return@launch
                // Diagnostic context: OAuth phase and host proxy settings,
                // so a single log shows where the flow broke.
                val proxy = describeProxy(ProxySettings.current())
                // Proxy and PAC values are read once and shared between the analytics event and
                // the crash report so both carry identical context.
                val pacUrl = pacUrl()
                Analytics.track(
                    "auth_login_failed",
                    mapOf(
                        "method" to providerName,
                        "error_class" to (e::class.simpleName ?: "Unknown"),
                        "error_detail" to e.describeErrorChain(),
                        "job_active" to isActive,
                        "oauth_phase" to failedPhase(e)?.name,
                        "system_proxy" to proxy,
                        "auto_config_pac" to pacUrl,
                    ),
                )
                // Mirror to the crash reporter with the same diagnostic context.
                CrashReporter.captureException(
                    throwable = e,
                    tags = mapOf(
                        "auth_method" to providerName,
                        "oauth_phase" to (failedPhase(e)?.name ?: "none"),
                        "system_proxy" to proxy,
                        "auto_config_pac" to pacUrl,
                    ),
                )
                // Reached only by the latest attempt; a superseded attempt returns earlier without
                // touching state.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.toAuthErrorResource(),
                    )
                }
            }
        }
    }

    /**
     * Flatten an exception's full cause chain into a single string so the
     * remote log shows which layer actually failed. Capped at 600 chars.
     *
     * Format:   `IllegalStateException: ... <- BindException: Address already in use`
     */
    private fun Throwable.describeErrorChain(): String =
        generateSequence(this) { t -> t.cause.takeIf { it !== t } }
            .joinToString(" <- ") { t -> "${t::class.simpleName}: ${t.message ?: ""}" }
            .take(600)

    // ─── Email OTP ────────────────────────────────────────────────────────

    /**
     * Request an OTP code (initial send **or** resend). [resend] is
     * tracked as a distinct analytics flow so dashboards can split send
     * vs resend attempts.
     *
     * On resend the email is taken from [AuthUiState.otp].email if it is
     * not blank; otherwise from [AuthUiState.userEmail].
     */
    private fun requestOtp(resend: Boolean) {
        // For a resend, a blank captured email falls back to the typed one; trimming happens after
        // the fallback so whitespace-only input is still treated as blank.
        val email = (if (resend) _uiState.value.otp.email else _uiState.value.userEmail)
            .ifBlank { _uiState.value.userEmail }
            .trim()
        if (!isValidEmail(email)) {
            _uiState.update { it.copy(error = Res.string.auth_error_invalid_email) }
            return
        }
        // Checked after validation so an invalid address still shows its error even while a send
        // is in flight; isSending is set before the launch, so a second tap sees it at once.
        if (_uiState.value.otp.isSending) return // guard double-tap resend
        Analytics.track(
            "auth_login_attempt_email",
            mapOf("flow" to if (resend) "otp_resend" else "otp_send"),
        )
        _uiState.update { it.copy(error = null, otp = it.otp.copy(isSending = true, error = null)) }
        launchScope.launch {
            try {
                authRepository.sendOtp(email)
                _uiState.update {
                    it.copy(otp = it.otp.copy(
                        otpSent = true,
                        email = email,
                        code = if (resend) it.otp.code else "", // clear code on first-send
                        isSending = false,
                        secondsRemaining = RESEND_DELAY_SECONDS,
                        error = null,
                    ))
                }
                // Restarts from RESEND_DELAY_SECONDS, cancelling any countdown still running from
                // an earlier send.
                startCountdown()
            } catch (e: Exception) {
                // A send or verify cancelled by closing the screen is not a failed login.
                if (!isActive) return@launch
                Analytics.track(
                    "auth_login_failed",
                    mapOf(
                        "flow" to "otp_send",
                        "error_class" to (e::class.simpleName ?: "Unknown"),
                        "error_detail" to e.describeErrorChain(),
                        "system_proxy" to describeProxy(ProxySettings.current()),
                        "auto_config_pac" to pacUrl(),
                    ),
                )
                val res = e.toAuthErrorResource()
                _uiState.update {
                    // Once a code was sent the OTP screen is showing, so the error goes to the
                    // inline OTP slot; before that it goes to the top-level slot.
                    if (it.otp.otpSent) {
                        it.copy(otp = it.otp.copy(isSending = false, error = res))
                    } else {
                        // First send — surface the error in the top-level
                        // error slot.
                        it.copy(error = res, otp = it.otp.copy(isSending = false))
                    }
                }
            }
        }
    }

    /**
     * Verify the user-entered OTP. Errors are surfaced inline via
     * [OtpState.error].
     *
     * Note: [verifyOtp] does NOT navigate — it emits [AuthEvent.NavigateHome]
     * one-shot, and the screen decides when to pop.
     */
    private fun verifyOtp() {
        val currentOtp = _uiState.value.otp
        // Guards repeated verify taps; like the send guard, the flag is set before the launch.
        if (currentOtp.isVerifying) return
        // Defaults to empty so a null code fails the length check below instead of throwing.
        val token = currentOtp.code ?: ""
        // Anything other than exactly OTP_LENGTH digits is rejected locally without a network
        // call.
        if (token.length != OTP_LENGTH) {
            _uiState.update { it.copy(otp = it.otp.copy(error = Res.string.auth_error_otp_too_short)) }
            return
        }
        // Use the captured post-send email (currentOtp.email) — the code
        // must be exchanged with the email it was sent to.
        val verifyEmail = currentOtp.email?.takeIf { it.isNotBlank() }
            ?: _uiState.value.userEmail.orEmpty().trim()
        _uiState.update { it.copy(otp = it.otp.copy(isVerifying = true, error = null)) }
        launchScope.launch {
            try {
                authRepository.verifyOtp(verifyEmail, token)
                Analytics.track("auth_login_succeeded", mapOf("method" to "otp"))
                // Cancel pending resend tick. isVerifying flips off so a
                // user who backs out without completing the nav can retry.
                countdownJob?.cancel()
                _uiState.update { it.copy(otp = it.otp.copy(isVerifying = false)) }
                // trySend never suspends; with capacity 1 and DROP_OLDEST an unconsumed earlier
                // event is replaced, so at most one NavigateHome is pending.
                _eventFlow.trySend(AuthEvent.NavigateHome)
            } catch (e: Exception) {
                // A send or verify cancelled by closing the screen is not a failed login.
                if (!isActive) return@launch
                Analytics.track(
                    "auth_login_failed",
                    mapOf("method" to "otp", "error_class" to (e::class.simpleName ?: "Unknown")),
                )
                _uiState.update {
                    it.copy(
                        otp = it.otp.copy(isVerifying = false, error = e.toOtpErrorResource()),
                    )
                }
            }
        }
    }

    // ─── Resend countdown ─────────────────────────────────────────────────

    /**
     * 1 Hz ticker. Drives `uiState.value.otp.secondsRemaining` down to
     * zero by mutating the state via `update { }`.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = launchScope.launch {
            // Stops once secondsRemaining reaches zero; a Cancel that resets OtpState to its
            // defaults also ends the loop on the next check.
            while (isActive && _uiState.value.otp.secondsRemaining > 0) {
                delay(1_000L)
                _uiState.update { s ->
                    s.copy(otp = s.otp.copy(
                        secondsRemaining = (s.otp.secondsRemaining - 1).coerceAtLeast(0),
                    ))
                }
            }
        }
    }

    // ─── Validation ───────────────────────────────────────────────────────

    /**
     * Perfect RFC-5322 validation is NOT the goal — the server is the
     * authority. This lightweight gate stops an obviously-bogus "a@b"
     * from reaching the OTP request and wasting a round-trip.
     */
    private fun isValidEmail(email: String): Boolean {
        val at = email.indexOf('@')
        if (at <= 0 || at == email.lastIndex) return false
        // The domain is everything after the first '@', so a second '@' in the address stays part
        // of the domain.
        val domain = email.substring(at + 1)
        return domain.contains('.') && !domain.startsWith('.') && !domain.endsWith('.')
    }

    // ─── Error mapping ────────────────────────────────────────────────────

    /**
     * Map an OAuth / OTP-send [Exception] to a view-layer [StringResource] id
     * by its classified category.
     */
    private fun Exception.toAuthErrorResource(): StringResource = when (ErrorClassifier.classify(this)) {
        // Only Network and RateLimit get dedicated copy here; OtpRejected and Unknown both fall
        // back to the generic message.
        AuthErrorKind.Network   -> Res.string.auth_error_network
        AuthErrorKind.RateLimit -> Res.string.auth_error_rate_limit
        else                    -> Res.string.auth_error_generic
    }

    /**
     * Map an OTP-verify [Exception] to a view-layer [StringResource] id.
     * A rejected code gets the OTP-specific "code didn't work" copy so the
     * user knows to re-enter; `Unknown` falls back to the generic copy.
     */
    private fun Exception.toOtpErrorResource(): StringResource = when (ErrorClassifier.classify(this)) {
        AuthErrorKind.Network     -> Res.string.auth_error_network
        AuthErrorKind.RateLimit   -> Res.string.auth_error_rate_limit
        // Only verification maps a rejected code to its own copy; the send path shows generic text
        // for the same kind.
        AuthErrorKind.OtpRejected -> Res.string.auth_error_otp_invalid
        AuthErrorKind.Unknown     -> Res.string.auth_error_generic
    }

    /**
     * OTP_LENGTH bounds both input filtering and the verify length check; RESEND_DELAY_SECONDS is
     * the countdown start in seconds, ticking once per second.
     */
    private companion object {
        const val OTP_LENGTH = 6
        const val RESEND_DELAY_SECONDS = 60
    }
}

package app.analytics

import org.jetbrains.compose.resources.StringResource

/** The login screen's state. */
data class AuthUiState(
    val userEmail: String = "",
    val error: StringResource? = null,
    val isLoading: Boolean = false,
    val otp: OtpState = OtpState(),
)

/** The email-code step: where the code went, what was typed, and the resend countdown. */
data class OtpState(
    val email: String = "",
    val code: String = "",
    val error: StringResource? = null,
    val isSending: Boolean = false,
    val isVerifying: Boolean = false,
    val otpSent: Boolean = false,
    val secondsRemaining: Int = 0,
)

/** One-shot events of the login screen. */
sealed interface AuthEvent {
    /** Signed in: leave the login screen. */
    data object NavigateHome : AuthEvent
}

/** What the login screen asks of [AuthViewModel]. */
sealed interface AuthIntent {
    data class SetEmail(val email: String) : AuthIntent
    data class SetCode(val code: String) : AuthIntent
    /**
     * One intent for each OAuth provider AuthRepository signs in with.
     */
    data object GoogleSignIn : AuthIntent
    data object AppleSignIn : AuthIntent
    data object MicrosoftSignIn : AuthIntent
    /**
     * SendCode and ResendCode both ask for an email code; OtpState.secondsRemaining holds the
     * resend countdown.
     */
    data object SendCode : AuthIntent
    data object ResendCode : AuthIntent
    data object VerifyCode : AuthIntent
    /**
     * Cancel carries no data and applies to whichever step is in progress.
     */
    data object Cancel : AuthIntent
}

/** PKCE values of one OAuth attempt. */
data class PkceCodes(val codeVerifier: String, val codeChallenge: String, val state: String)

/** The authorization [code] the browser brought back, and the [redirectUri] it was sent to. */
data class CallbackResult(val code: String, val redirectUri: String)

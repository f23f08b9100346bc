package app.analytics

import ai.garvozo.auth.AuthApiException
import java.io.IOException

/** The kinds of sign-in failure the login screen tells apart. */
enum class AuthErrorKind { Network, RateLimit, OtpRejected, Unknown }

/** Sorts sign-in failures into [AuthErrorKind]s. */
object ErrorClassifier {
    /** Typed auth failures by type; a transport exception anywhere in the cause chain is Network. */
    fun classify(e: Exception): AuthErrorKind = when (e) {
        is AuthApiException.Network -> AuthErrorKind.Network
        is AuthApiException.RateLimited -> AuthErrorKind.RateLimit
        is AuthApiException.OtpRejected, is AuthApiException.InvalidGrant -> AuthErrorKind.OtpRejected
        is AuthApiException -> AuthErrorKind.Unknown
        else ->
            if (generateSequence<Throwable>(e) { t -> t.cause.takeIf { it !== t } }.any { it is IOException }) {
                AuthErrorKind.Network
            } else {
                AuthErrorKind.Unknown
            }
    }
}

/*
 * Models auth failures as a closed set of subtypes, each fixing its own message, so a when over
 * them can be exhaustive; only Network keeps an underlying cause.
 */
package ai.garvozo.auth

/** Typed auth failures. */
sealed class AuthApiException(
    message: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    class InvalidGrant : AuthApiException("invalid_grant")

    class RateLimited : AuthApiException("rate_limited")

    class OtpRejected : AuthApiException("otp_invalid")

    class ServerError : AuthApiException("auth server error")

    class Network(
        cause: Throwable? = null,
    ) : AuthApiException("auth transport error", cause)

    /**
     * A null detail yields the message "unknown auth error"; otherwise the detail becomes the
     * message unchanged.
     */
    class Unknown(
        detail: String? = null,
    ) : AuthApiException(detail ?: "unknown auth error")
}

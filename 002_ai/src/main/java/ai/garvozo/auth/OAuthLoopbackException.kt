package ai.garvozo.auth

import app.analytics.AuthPhase

/** Wraps a failure during the OAuth loopback handshake together with the [AuthPhase] it happened at. */
class OAuthLoopbackException(
    val phase: AuthPhase,
    cause: Throwable,
) : Exception(
        "OAuth loopback failed at phase=${phase.label}: ${cause.message}",
        cause,
    )

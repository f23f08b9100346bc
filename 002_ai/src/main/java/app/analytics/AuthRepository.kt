package app.analytics

import ai.garvozo.auth.AuthApiException

/** Signs in against the backend: OAuth through the browser, or a code sent by email. */
class AuthRepository {
    suspend fun signInWithGoogle(): Unit = throw AuthApiException.Unknown("sign-in is not available")

    suspend fun signInWithApple(): Unit = throw AuthApiException.Unknown("sign-in is not available")

    suspend fun signInWithMicrosoft(): Unit = throw AuthApiException.Unknown("sign-in is not available")

    /** The session the last sign-in produced, or null. */
    suspend fun awaitSession(): AuthSession? = null

    suspend fun sendOtp(email: String): Unit = throw AuthApiException.Unknown("sign-in is not available")

    suspend fun verifyOtp(email: String, code: String): Unit = throw AuthApiException.Unknown("sign-in is not available")
}

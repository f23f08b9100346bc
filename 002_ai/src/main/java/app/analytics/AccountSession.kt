package app.analytics

import kotlinx.serialization.Serializable

/** Who is signed in. */
@Serializable
data class AccountSession(val userId: String, val email: String)

/** A signed-in session: the [account] and the tokens that authorize its backend calls. */
@Serializable
data class AuthSession(val account: AccountSession, val accessToken: String, val refreshToken: String? = null)

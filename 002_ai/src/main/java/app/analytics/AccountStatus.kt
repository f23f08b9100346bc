package app.analytics

import kotlinx.serialization.Serializable

/** The account's standing with the backend; GUEST has no signed-in user. */
@Serializable
enum class AccountStatus { GUEST, ACTIVE }

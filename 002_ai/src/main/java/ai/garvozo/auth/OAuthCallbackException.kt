package ai.garvozo.auth

/** The OAuth callback could not be handled. */
class OAuthCallbackException(
    message: String,
) : Exception(message)

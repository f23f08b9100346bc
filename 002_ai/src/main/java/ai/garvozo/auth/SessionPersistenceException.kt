package ai.garvozo.auth

/** Thrown when the auth session cannot be written to disk. */
class SessionPersistenceException : Exception("failed to persist the auth session to disk")

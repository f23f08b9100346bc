package app.analytics

import ai.garvozo.feature.profile.data.ServerErrorResponse

/** A failed backend call. */
sealed interface ApiError {
    /** The server answered with an error [response]. */
    data class Server(val response: ServerResponse) : ApiError

    /** The server could not be reached. */
    data class Network(val cause: Throwable) : ApiError

    /** An error status and its decoded body, null when the body was not the error envelope. */
    data class ServerResponse(val status: Int, val body: ServerErrorResponse?)
}

package app

/** The result of an operation that may fail. */
sealed interface Outcome {
    data object Success : Outcome

    /**
     * error is null when the failure has no exception to report.
     */
    data class Failure(val error: Throwable? = null) : Outcome
}

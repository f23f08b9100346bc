package app.analytics

import kotlinx.coroutines.CoroutineScope

/** Collects the repository's state flow for as long as the scope lives; the collection never completes. */
private class CollectStateFlowLambda(private val repository: AccountRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The receiver scope is unused; the collector singleton is shared across every instance of
        // this lambda.
        repository.state.collect(AccountReporter.collector)
    }
}

package app.dalvelin

import flow.Collector
import kotlinx.coroutines.flow.internal.AbortFlowException

internal object AbortFlows {
    @Suppress("NOTHING_TO_INLINE")
    internal inline fun checkAbortOwner(e: AbortFlowException, owner: Collector<*>) {
        // Aborts owned by another collector are rethrown, so only the owner stops.
        if (e.owner !== owner) throw e
    }
}

/*
 * Rethrows an AbortFlowException unless the given collector owns it; the suppression gives access
 * to internal kotlinx.coroutines types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

internal object AbortFlows {
    @Suppress("NOTHING_TO_INLINE")
    internal inline fun checkAbortOwner(e: AbortFlowException, owner: FlowCollector<*>) {
        if (e.owner !== owner) throw e
    }
}

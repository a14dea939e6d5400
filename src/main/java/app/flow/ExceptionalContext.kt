/*
 * Carries a cause next to a wrapped context and delegates every lookup, fold and key removal to
 * it. plus returns the wrapped context's sum, so the result no longer carries the cause.
 */
package app.flow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

internal class ExceptionalContext(val cause: Throwable, private val context: CoroutineContext) : CoroutineContext {
    override fun <E : Element> get(key: Key<E>): E? = context[key]

    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = context.fold(initial, operation)

    override fun minusKey(key: Key<*>): CoroutineContext = context.minusKey(key)

    override fun plus(context: CoroutineContext): CoroutineContext = this.context.plus(context)
}

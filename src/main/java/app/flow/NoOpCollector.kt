package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Continuation that ignores every result it is resumed with.
 */
internal object NoOpCollector : Continuation<Any?> {
    /**
     * An empty context holds no elements, so every key lookup returns null.
     */
    override val context: CoroutineContext = EmptyCoroutineContext

    override fun resumeWith(result: Result<Any?>) {
        // Nothing
    }
}

package app.flow

import kotlin.coroutines.Continuation

/**
 * A slot is reused across collectors; a false tryAllocate makes the allocator try the next index.
 */
internal abstract class AbstractSlot<F: Any> {
    /**
     * Tries to take this slot for the given flow.
     * @return returns `true` if allocated successfully, `false` otherwise
     */
    abstract fun tryAllocate(flow: F): Boolean

    /**
     * Frees this slot and returns the waiters, which the flow resumes afterwards.
     */
    abstract fun takeWaiters(flow: F): Array<Continuation<Unit>?>
}

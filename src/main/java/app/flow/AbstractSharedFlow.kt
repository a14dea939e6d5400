/*
 * Hands out reusable collector slots from an array that is created on first use and doubles when
 * every slot is taken, all under a lock on this object. allocate searches the slots in a ring from
 * nextIndex until one accepts tryAllocate, then counts it. free uncounts the slot and takes its
 * waiters inside the lock, then resumes them after releasing it.
 */
package app.flow

import kotlin.coroutines.resume

internal abstract class AbstractSharedFlow<S : AbstractSlot<*>> {
    private var slots: Array<S?>? = null // allocated when needed

    private var nCollectors = 0 // number of allocated (!free) slots

    private var nextIndex = 0 // oracle for the next free slot index

    protected abstract fun newSlotArray(size: Int): Array<S?>

    protected abstract fun createSlot(): S

    @Suppress("UNCHECKED_CAST")
    protected fun allocate(): S {
        return synchronized(this) {
            val slots = slots.let { curSlots ->
                when {
                    curSlots == null -> newSlotArray(2).also { slots = it }
                    // The array grows only when the count reaches its size: with 2 of 2 slots
                    // taken it is copied to 4, and the new entries stay null until a search
                    // reaches them.
                    nCollectors >= curSlots.size -> curSlots.copyOf(2 * curSlots.size).also { slots = it }
                    else -> curSlots
                }
            }

            var index = nextIndex
            var slot: S

            do {
                slot = slots[index] ?: createSlot().also { slots[index] = it }

                index++
                if (index >= slots.size) index = 0 // wrap around
            } while (!(slot as AbstractSlot<Any>).tryAllocate(this))

            // remember where the next search starts
            nextIndex = index
            nCollectors++

            slot
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun free(slot: S) {
        val waiters = synchronized(this) {
            nCollectors--

            if (nCollectors == 0) nextIndex = 0

            (slot as AbstractSlot<Any>).takeWaiters(this)
        }

        // resumed outside the lock
        waiters.forEach { it?.resume(Unit) }
    }

    protected fun getSlots(): Array<S?>? = slots
}

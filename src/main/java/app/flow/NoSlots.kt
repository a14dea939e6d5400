/*
 * Holds one shared zero-length array of nullable Unit continuations.
 */
package app.flow

import kotlin.coroutines.Continuation

internal object NoSlots {
    internal val EMPTY: Array<Continuation<Unit>?> = arrayOfNulls(0)
}

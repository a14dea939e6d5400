/*
 * Holds Symbol sentinels named NULL, UNINITIALIZED and DONE, which are distinct from any ordinary
 * value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.internal.Symbol

internal object FlowSymbols {
    internal val NULL_MARKER = Symbol("NULL")
    internal val UNINITIALIZED_MARKER = Symbol("UNINITIALIZED")
    internal val DONE_MARKER = Symbol("DONE")
}

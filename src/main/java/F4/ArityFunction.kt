package F4

import r4.c_2

/**
 * Adds a parameter count, arity, to c_2.
 */
interface ArityFunction<R> : c_2<R> {
    val arity: Int
}

package app.jvm

import kotlin.jvm.internal.FunctionBase

/**
 * Adds a parameter count, arity, to FunctionBase.
 */
interface ArityFunction<R> : FunctionBase<R> {
    override val arity: Int
}

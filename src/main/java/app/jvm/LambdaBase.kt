/*
 * Base for serializable lambdas carrying their arity, rendered through Reflection.
 */
package app.jvm

import java.io.Serializable
import kotlin.jvm.internal.Reflection

abstract class LambdaBase<R>(override val arity: Int) : ArityFunction<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}

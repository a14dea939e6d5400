package F4

import java.io.Serializable

/**
 * arity is fixed at construction; Serializable so subclasses can be serialized.
 */
abstract class LambdaBase<R>(override val arity: Int) : ArityFunction<R>, Serializable {
    override fun toString(): String = w_2.g(this)
}

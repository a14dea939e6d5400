/*
 * Single-method functional interface turning a value into V, given a KClass.
 */
package app.mapping

import kotlin.reflect.KClass

fun interface Mapper<T, V> {
    fun transform(value: T, type: KClass<*>): V
}

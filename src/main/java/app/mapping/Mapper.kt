package app.mapping

import K4.g_2

/**
 * fun interface, so a lambda taking value and type can implement it.
 */
fun interface Mapper<T, V> {
    fun transform(value: T, type: g_2<*>): V
}

/*
 * Exposes the internal ArrayIterator as a plain read-only Iterator.
 */
package app.jvm

fun <T> arrayIterator(array: Array<T>): Iterator<T> {
    return ArrayIterator(array)
}

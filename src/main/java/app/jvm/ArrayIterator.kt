/*
 * Read-only iterator that walks an array in index order.
 */
package app.jvm

import java.util.NoSuchElementException

internal class ArrayIterator<T>(private val array: Array<T>) : MutableIterator<T> {
    private var index = 0
    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        return try {
            array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoes the increment, so a failed next() leaves the position unchanged and later
            // calls fail the same way.
            index--
            throw NoSuchElementException(e.message)
        }
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}

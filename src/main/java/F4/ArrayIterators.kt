package F4

/**
 * Returned iterator is read-only; remove() throws UnsupportedOperationException.
 */
fun <T> arrayIterator(array: Array<T>): Iterator<T> {
    return ArrayIterator(array)
}

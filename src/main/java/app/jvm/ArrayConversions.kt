/*
 * Copies a collection's elements into an object array, trusting the iterator rather than the
 * reported size. Both functions start from size, grow the buffer by about half when the iterator
 * yields more, and trim or null-terminate when it yields fewer.
 */
package app.jvm

private val EMPTY = arrayOfNulls<Any>(0)

fun collectionToArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        return EMPTY
    }
    val it = collection.iterator()
    if (!it.hasNext()) {
        return EMPTY
    }
    var i = 0
    var r = arrayOfNulls<Any>(size)
    while (true) {
        r[i++] = it.next()
        if (i >= r.size) {
            if (!it.hasNext()) {
                return r
            }
            // Grows by roughly half: i = 10 gives (31 ushr 1) = 15. If the result is not larger
            // than i, the size jumps to the cap Int.MAX_VALUE - 2.
            val newCapacity = (i * 3 + 1) ushr 1
            if (newCapacity <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                r = r.copyOf(Int.MAX_VALUE - 2)
            } else {
                r = r.copyOf(newCapacity)
            }
        } else if (!it.hasNext()) {
            return r.copyOf(i)
        }
    }
}

fun collectionToArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    val it = collection.iterator()
    if (!it.hasNext()) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    }

    // Reuses the caller's array when it fits; otherwise allocates one of the same component type.
    var r = if (size <= array.size) {
        array
    } else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }

    var i = 0
    while (true) {
        r[i++] = it.next()
        if (i >= r.size) {
            if (!it.hasNext()) {
                return r
            }

            val newCapacity = (i * 3 + 1) ushr 1
            if (newCapacity <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                r = r.copyOf(Int.MAX_VALUE - 2)
            } else {
                r = r.copyOf(newCapacity)
            }
        } else if (!it.hasNext()) {
            // When the caller's array had spare room, the slot after the last element is set to
            // null, as Collection.toArray(T[]) does.
            if (r === array) {
                array[i] = null
                return r
            }
            return r.copyOf(i)
        }
    }
}

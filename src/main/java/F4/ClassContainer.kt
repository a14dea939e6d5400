package F4

import K4.c_2

/**
 * Adds the backing Java class, jClass, to c_2.
 */
interface ClassContainer : c_2 {
    val jClass: Class<*>
}

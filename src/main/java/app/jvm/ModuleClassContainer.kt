/*
 * Declaration container for a Java class, used when Kotlin reflection is unavailable; reading
 * members always throws.
 */
package app.jvm

import kotlin.reflect.KCallable

class ModuleClassContainer(override val jClass: Class<*>, private val moduleName: String) : ClassContainer {
    /**
     * Equality and hash use only jClass; moduleName is ignored.
     */
    override fun equals(other: Any?): Boolean =
            other is ModuleClassContainer && jClass == other.jClass

    override fun hashCode(): Int = jClass.hashCode()

    override fun toString(): String = "$jClass (Kotlin reflection is not available)"

    override val members: Collection<KCallable<*>>
        get() = throw KotlinReflectionNotSupportedError()
}

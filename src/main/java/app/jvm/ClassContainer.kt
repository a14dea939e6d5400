package app.jvm

import kotlin.reflect.KDeclarationContainer

/**
 * Adds the backing Java class, jClass, to KDeclarationContainer.
 */
interface ClassContainer : KDeclarationContainer {
    val jClass: Class<*>
}

/*
 * Empty internal object that @PublishedApi lets public inline functions reference.
 */
package app.jvm

@PublishedApi
internal object NoReflection

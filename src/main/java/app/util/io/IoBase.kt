package app.util.io

/**
 * Declares no members; private, so visible only within this file.
 */
private open class IoBase

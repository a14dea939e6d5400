package app.util.io

/**
 * Declares no members; internal, so visible within this module.
 */
internal open class IoBase

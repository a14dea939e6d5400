package app.util.io

/**
 * Extends IoBase and adds nothing; visible only within this file.
 */
private open class FileHelperBase : IoBase()

package app.util.io

/**
 * Extends IoHelperBase and adds nothing; visible only within this file.
 */
private open class FileHelperBase : IoHelperBase()

package config

/**
 * Const values are inlined at each use, so changing one means rebuilding the code that reads it.
 */
object AppConfig {
    /** Shows the banner ads on the main and stop screens. */
    const val ENABLE_ADS = true
}

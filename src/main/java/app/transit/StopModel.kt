package app.transit

/**
 * A bus stop: its code, its two streets, where it stands, the user's favourite flag and
 * description, and the lines that stop there (given as comma-separated text).
 */
class StopModel(
    val code: Int,
    val streetName: String,
    val streetNumber: String,
    val latitude: Double,
    val longitude: Double,
    val isFavorite: Boolean,
    val description: String?,
    lines: String
) {
    /** The lines in the order given, without blanks or repeats. */
    val lines: Set<String> = lines.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
}

package app.transit

/**
 * Geographic coordinates (longitude and latitude).
 */
class Coordinates(
    val longitude: Double,

    val latitude: Double
)

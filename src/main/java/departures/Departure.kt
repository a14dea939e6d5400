package departures

import com.google.gson.annotations.SerializedName

/**
 * A bus on the road that will still pass a stop, and where it is now.
 */
data class Departure(
    val busId: Int,
    @SerializedName("active")
    val isActive: Boolean,
    val latitude: Double,
    val longitude: Double
)

/*
 * Gson fills each field from the JSON key named in its @SerializedName. The private setters block
 * other writes, and any absent key leaves null or 0.
 */
package app.transit

import com.google.gson.annotations.SerializedName

/**
 * Represents a bus line/route.
 */
class RouteInfo {
    @SerializedName("desc_linea")
    var line: String? = null
        private set

    @SerializedName("desc_desti")
    var destination: String? = null
        private set

    @SerializedName("desc_orige")
    var origin: String? = null
        private set

    @SerializedName("cod_varian")
    var variant: Int = 0
        private set
}

/*
 * Gson fills a stop's code, two address parts, lines and coordinates as strings from JSON, and
 * toStop then converts them into a StopModel.
 */
package app.transit

import com.google.gson.annotations.SerializedName

class StopRecord {
    @SerializedName("cod_ubic_p")
    private var code: String? = null

    @SerializedName("addr_1")
    private var address1: String? = null

    @SerializedName("addr_2")
    private var address2: String? = null

    @SerializedName("lines")
    private var lines: String? = null

    @SerializedName("y")
    private var latitudeText: String? = null

    @SerializedName("x")
    private var longitudeText: String? = null

    /**
     * Throws NullPointerException if any field is missing, or NumberFormatException if code, y or
     * x is not numeric text.
     */
    fun toStop(): StopModel {
        return StopModel(
            code = code!!.toInt(),
            streetName = address1!!,
            streetNumber = address2!!,
            latitude = latitudeText!!.toDouble(),
            longitude = longitudeText!!.toDouble(),
            false,
            null,
            lines = lines!!
        )
    }
}

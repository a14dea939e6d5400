package app.transit

import I3.StopModel
import r3.JsonKey

class StopRecord {
    @JsonKey("cod_ubic_p")
    private var code: String? = null

    @JsonKey("addr_1")
    private var address1: String? = null

    @JsonKey("addr_2")
    private var address2: String? = null

    @JsonKey("lines")
    private var lines: String? = null

    @JsonKey("y")
    private var latitudeText: String? = null

    @JsonKey("x")
    private var longitudeText: String? = null

    /**
     * Throws if any key is missing or code, x or y are not numeric; note y is latitude and x is
     * longitude.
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

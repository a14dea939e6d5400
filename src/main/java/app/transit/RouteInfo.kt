package app.transit

import r3.JsonKey

/**
 * Represents a bus line/route.
 */
class RouteInfo {
    @JsonKey("desc_linea")
    var line: String? = null
        private set

    @JsonKey("desc_desti")
    var destination: String? = null
        private set

    @JsonKey("desc_orige")
    var origin: String? = null
        private set

    /**
     * Zero when the JSON has no variant key, since the field is not nullable.
     */
    @JsonKey("cod_varian")
    var variant: Int = 0
        private set
}

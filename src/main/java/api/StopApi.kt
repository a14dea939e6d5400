package api

import app.transit.RouteInfo
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The line search of the bus API.
 */
object StopApi {
    interface Service {
        /** The line variants whose line, origin or destination match [keywords]. */
        @GET("lines")
        fun search(@Query("q") keywords: String): Observable<List<RouteInfo>>
    }

    /**
     * This builds a new Retrofit on each call, so the current transit.api.url is used.
     */
    fun service(): Service = TransitApi.retrofit().create(Service::class.java)
}

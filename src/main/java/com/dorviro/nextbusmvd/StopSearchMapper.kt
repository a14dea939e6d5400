/*
 * Turns keywords into a stream of matching routes for MainActivity's switchMap. Blank input yields
 * one empty list without calling StopApi.
 */
package com.dorviro.nextbusmvd

import api.StopApi
import app.transit.RouteInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.schedulers.Schedulers

internal object StopSearchMapper : (String) -> ObservableSource<out List<RouteInfo>> {

    override fun invoke(keywords: String): ObservableSource<out List<RouteInfo>> {
        val observable: Observable<out List<RouteInfo>> = if (keywords.isBlank()) {
            Observable.just(emptyList())
        } else {
            StopApi.service().search(keywords)
        }
        // Subscribing on io keeps the search request off the main thread.
        return observable.subscribeOn(Schedulers.io())
    }
}

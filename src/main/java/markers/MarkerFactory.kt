/*
 * Builds the Google Maps marker options for one stop, with its position, title and snippet, and
 * chooses a yellow default marker for favourites and a red one for the rest.
 */
package markers

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

object MarkerFactory {
    /** A stop's marker; a favourite stop's is yellow, any other red. */
    fun create(position: LatLng, title: String, snippet: String, favourite: Boolean): MarkerOptions =
        MarkerOptions()
            .position(position)
            .title(title)
            .snippet(snippet)
            .icon(
                BitmapDescriptorFactory.defaultMarker(
                    if (favourite) BitmapDescriptorFactory.HUE_YELLOW else BitmapDescriptorFactory.HUE_RED
                )
            )
}

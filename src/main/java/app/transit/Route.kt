/*
 * Holds a bus route's variant, destination and line, built either from a Schedule or from a
 * deserialized RouteInfo, and can be sent through a Parcel. writeToParcel writes an int and then
 * two strings, so RouteCreator must read them back in that same order.
 */
package app.transit

import android.os.Parcel
import android.os.Parcelable

/**
 * Represents a bus route.
 */
data class Route(
    /** The route's variant number */
    val variant: Int,

    /** The bus's destination */
    val destination: String,

    /** The bus line number */
    val line: String
) : Parcelable {
    companion object {
        /**
         * Create a [Route] from [schedule].
         */
        fun fromSchedule(schedule: Schedule): Route {
            return Route(schedule.variant, schedule.destination, schedule.line)
        }

        /**
         * Create a [Route] from [info].
         */
        fun fromRouteInfo(info: RouteInfo): Route {
            // RouteInfo leaves these fields null when the source data omits them, and the !! then
            // throws NullPointerException.
            return Route(info.variant, info.destination!!, info.line!!)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Route> = RouteCreator()
    }
    
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(variant)
        out.writeString(destination)
        out.writeString(line)
    }

    class RouteCreator : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            return Route(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }
}

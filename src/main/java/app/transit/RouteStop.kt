/*
 * Pairs a stop code with the time a bus reaches that stop, read by Gson from the JSON keys parada
 * and hora, and can be sent through a Parcel. Two instances are equal when both stop and time
 * match, and hashCode uses the same two fields so hashed collections agree with equals.
 */
package app.transit

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Represents the intersection of a [Stop] and a [Route] in the BUS model.
 */
class RouteStop(
    /** The [Stop]'s code */
    @SerializedName("parada")
    val stop: Int,

    /** The time the bus stops at this stop */
    @SerializedName("hora")
    val time: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }


    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(stop)
        out.writeString(time)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RouteStop> = RouteStopCreator()
    }

    class RouteStopCreator : Parcelable.Creator<RouteStop> {
        override fun createFromParcel(parcel: Parcel): RouteStop {
            // Reads an int and then a string, in the order writeToParcel wrote them, and time may
            // come back null.
            return RouteStop(parcel.readInt(), parcel.readString())
        }

        override fun newArray(size: Int): Array<RouteStop?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is RouteStop) {
            return false
        }

        return stop == other.stop &&
                time == other.time
    }

    override fun hashCode(): Int {
        // A null time counts as 0, so stop 5 with no time hashes to 31 * 5 = 155.
        return 31 * stop + (time?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "RouteStop(code=${stop}, time=$time)"
    }
}

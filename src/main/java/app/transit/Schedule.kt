package app.transit

import android.os.Parcel
import android.os.Parcelable
import android.location.Location

/**
 * A bus schedule, displayed several times per day, at the same time, a certain
 * stop, of a certain line, destination.
 */
data class Schedule(
    /**
     * The bus's [Stop]
     */
    val stop: Int,

    /** The scheduled time in the HHMM format */
    val time: Int,

    /** The bus line */
    val line: String,

    /** The bus's destination */
    val destination: String,

    /** The destination's variant */
    val variant: Int,

    /** The day type */
    val dayType: Int,

    /** The bus's frequency */
    val frequency: Int,

    /** The estimated time of arrival, if available */
    val eta: Int?,

    /** The bus's location, if known */
    val location: Location?,

    /** The bus's id, if known */
    val busId: Int?
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Schedule> = ScheduleCreator()
    }

    /**
     * Returns the scheduled time formatted as H:MM.
     *
     * Examples : 5:40, 6:00
     */
    fun formatTime(): String = "${time / 100}:" + String.format("%02d", time % 100)

    /**
     * Returns true if the bus ETA is available
     */
    fun hasEta(): Boolean = eta != null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(stop)
        out.writeInt(time)
        out.writeString(line)
        out.writeString(destination)
        out.writeInt(variant)
        out.writeInt(dayType)
        out.writeInt(frequency)
        // Each nullable field is preceded by a 0/1 flag so the reader knows whether a value
        // follows.
        eta.let {
            if(it == null) out.writeInt(0)
            else {
                out.writeInt(1)
                out.writeInt(it)
            }
        }
        if(location == null) out.writeInt(0)
        else {
            out.writeInt(1)
            // Location writes its own fields inline; the reader must hand the same parcel to
            // Location.CREATOR right after the flag.
            location.writeToParcel(out, flags)
        }
        busId.let {
            if(it == null) out.writeInt(0)
            else {
                out.writeInt(1)
                out.writeInt(it)
            }
        }
    }

    class ScheduleCreator : Parcelable.Creator<Schedule> {
        override fun createFromParcel(parcel: Parcel): Schedule {
            // Reads must follow writeToParcel exactly; any added field must be inserted at the
            // same position on both sides.
            return Schedule(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else Location.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Schedule?> {
            return arrayOfNulls(size)
        }
    }
}

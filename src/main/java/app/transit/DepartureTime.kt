package app.transit

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.Calendar

/**
 * A scheduled departure time, or one based on the time the application issues
 * the query.
 */
class DepartureTime : Parcelable {
    private val presetHour: Int
    private val presetMinute: Int

    /** The index of the day type label */
    val labelIndex: Int

    /**
     * Create a time departure based on the current time.
     */
    constructor() {
        val c = Calendar.getInstance()
        presetHour = c.get(Calendar.HOUR_OF_DAY)
        presetMinute = c.get(Calendar.MINUTE)
        labelIndex = DayTypes.currentDayType()
        // Fixes the day type at construction, while hour and minute keep following the clock.
        useCurrentTime = true
    }

    /**
     * Create a time departure based on preset values.
     */
    constructor(presetHour: Int, presetMinute: Int, labelIndex: Int, useCurrentTime: Boolean) {
        this.presetHour = presetHour
        this.presetMinute = presetMinute
        this.labelIndex = labelIndex
        this.useCurrentTime = useCurrentTime
    }

    constructor(parcel: Parcel): this(
        parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt() != 0
    )

    /** The departure time's hour */
    val hour: Int
        get() = if(useCurrentTime) Calendar.getInstance().get(Calendar.HOUR_OF_DAY) else presetHour

    /** The departure time's minutes */
    val minute: Int
        get() = if(useCurrentTime) Calendar.getInstance().get(Calendar.MINUTE) else presetMinute

    /** Indicates if the current time was used. */
    val useCurrentTime: Boolean

    object DayTypes {
        /** Returns today's day type index: 2 on Sunday, 1 on Saturday, 0 otherwise. */
        fun currentDayType(): Int {
            val c = Calendar.getInstance()
            return when (c.get(Calendar.DAY_OF_WEEK)) {
                Calendar.SUNDAY -> 2
                Calendar.SATURDAY -> 1
                else -> 0
            }
        }
    }

    /**
     * Format the time for display in the interface.
     * @param context a context from which the day indicator string is loaded
     */
    fun formatLabel(context: Context): String {
        // Throws ArrayIndexOutOfBoundsException when labelIndex exceeds the array size.
        val label = context.resources.getStringArray(R.array.day_types)[labelIndex]
        return String.format("%02d", hour) + ":"+ String.format("%02d", minute) + " " + label
    }

    /**
     * Format the time in a compact format.  The day type is omitted.
     */
    fun formatCompact(): String {
        // 9:05 gives "0905", the same HHMM layout as Schedule.time.
        return String.format("%02d", hour) + String.format("%02d", minute)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Saves the resolved hour and minute, but the flag below keeps the restored object
        // following the clock again.
        dest.writeInt(hour)
        dest.writeInt(minute)
        dest.writeInt(labelIndex)
        // Order must match the Parcel constructor: hour, minute, labelIndex, flag.
        dest.writeInt(if (useCurrentTime) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<DepartureTime> {
        override fun createFromParcel(parcel: Parcel): DepartureTime {
            return DepartureTime(parcel)
        }

        override fun newArray(size: Int): Array<DepartureTime?> {
            return arrayOfNulls(size)
        }

    }
}

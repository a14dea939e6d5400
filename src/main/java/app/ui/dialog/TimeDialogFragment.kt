/*
 * Dialog for picking a departure time. newInstance parcels a DepartureTime into the arguments.
 * onCreateDialog sets a 24-hour TimePicker and checks the radio button tagged with the time's
 * labelIndex. Both buttons report to the activity only if it is an OnTimeSetListener: OK sends the
 * picked hour, minute and option, and the other button sends a default DepartureTime.
 */
package app.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import app.transit.DepartureTime

class TimeDialogFragment : DialogFragment() {

    companion object FACTORY {
        fun newInstance(timeInfo: DepartureTime): TimeDialogFragment {
            return TimeDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("TIME_INFO", timeInfo)
                }
            }
        }
    }

    interface OnTimeSetListener {
        fun onTimeSet(time: DepartureTime)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val time = requireArguments().getParcelable<DepartureTime>("TIME_INFO")!!
        val v = requireActivity().layoutInflater.inflate(R.layout.dialog_time, null)
        val timePicker = v.findViewById<TimePicker>(R.id.time_picker)
        val radioGroup = v.findViewById<RadioGroup>(R.id.time_options)
        // Radio buttons are found by tag, using labelIndex as a string: labelIndex 2 selects the
        // button tagged "2". A missing tag fails on assignment to the non-null type.
        val radioButton: RadioButton = radioGroup.findViewWithTag(time.labelIndex.toString())

        timePicker.setIs24HourView(true)
        timePicker.currentHour = time.hour
        timePicker.currentMinute = time.minute
        radioButton.isChecked = true

        return AlertDialog.Builder(requireActivity())
            .setView(v)
            .setTitle(resources.getString(R.string.wallet_departure_time_dialog_title))
            .setPositiveButton(resources.getString(R.string.wallet_dialog_ok)) { _, _ ->
                notifyTimeSelected(
                    radioGroup,
                    timePicker
                )
            }
            .setNegativeButton(resources.getString(R.string.wallet_show_all_stops)) { _, _ ->
                notifyTimeCleared()
            }
            .create()
    }

    private fun notifyTimeSelected(
        radioGroup: RadioGroup,
        tp: TimePicker
    ) {
        // Reads the checked button's tag back as the option index, the reverse of the lookup in
        // onCreateDialog. Its integer value becomes the third DepartureTime argument, with false
        // as the last.
        val tag = radioGroup.findViewById<View>(radioGroup.checkedRadioButtonId)
            .tag as String
        val dateTime = DepartureTime(
            tp.currentHour, tp.currentMinute,
            tag.toInt(), false
        )
        (activity as? OnTimeSetListener)?.onTimeSet(dateTime)
    }

    private fun notifyTimeCleared() {
        (activity as? OnTimeSetListener)?.onTimeSet(DepartureTime())
    }
}

/*
 * Renders Schedule rows showing line, destination and either a countdown or a time. getView
 * branches on hasEta. With an eta it starts the progress animation and shows the formatted count
 * in the running colour. Without one it hides the indicator and shows formatTime in the error
 * colour.
 */
package app.ui.adapters

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.transit.Schedule

public class DurationAdapter(
    context: Context,
    values: List<Schedule?>
) : ArrayAdapter<Schedule?>(context, R.layout.schedule, values) {

    /**
     * Zero gives the unknown string; e.g. 5 fills the duration format string's argument with 5.
     */
    private fun formatCountLabel(count: Int): String {
        return if (count == 0) {
            context.resources.getString(R.string.unknown)
        } else {
            String.format(context.resources.getString(R.string.duration), count)
        }
    }

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps its old state, so text, colour and visibility are set on every path
        // below.
        val rowView = convertView ?: LayoutInflater.from(context).inflate(R.layout.schedule, parent, false)

        // Throws if the list holds null at this position.
        val scheduleItem: Schedule = getItem(position)!!

        val durationText: TextView = rowView.findViewById(R.id.duration)
        val progressIndicator: View = rowView.findViewById(R.id.progress)

        val lineLabel: TextView = rowView.findViewById(R.id.line)
        lineLabel.text = scheduleItem.line

        val destinationLabel: TextView = rowView.findViewById(R.id.destination)
        destinationLabel.text = scheduleItem.destination

        // Visibility is set before the branch so a recycled row that had an eta loses its
        // indicator.
        progressIndicator.visibility = if (scheduleItem.hasEta()) View.VISIBLE else View.GONE

        if (scheduleItem.hasEta()) {
            // The progress view's background must be an AnimationDrawable or this cast throws;
            // start runs on each bind.
            val animation = progressIndicator.background as AnimationDrawable
            animation.start()

            // eta must be non-null whenever hasEta is true.
            durationText.text = formatCountLabel(scheduleItem.eta!!)
            durationText.setTextColor(ContextCompat.getColor(context, R.color.running))
        } else {
            durationText.text = scheduleItem.formatTime()
            durationText.setTextColor(ContextCompat.getColor(context, R.color.error))
        }

        return rowView
    }
}

/*
 * Binds StopModel rows showing the description above the street intersection, or the intersection
 * alone when the description is blank. Each row's edit button opens a CodeDialogFragment filled
 * with the stop code and description. The dialog is shown through the hosting activity's fragment
 * manager.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.transit.StopModel
import app.ui.dialog.CodeDialogFragment

public class StopAdapter(
    context: Context,
    stops: List<StopModel?>
) : ArrayAdapter<StopModel?>(context, R.layout.stop, stops) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val layoutResId: Int = R.layout.stop

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView ?: inflater.inflate(layoutResId, parent, false)

        val primaryText: TextView = rowView.findViewById(R.id.primaryText)
        val secondaryText: TextView = rowView.findViewById(R.id.secondaryText)
        val editButton: ImageButton = rowView.findViewById(R.id.editButton)

        val stop: StopModel = getItem(position)!!
        // E.g. street name Main and number 12 give "Main y 12".
        val intersection = "${stop.streetName} y ${stop.streetNumber}"
        // Null becomes empty, so null and blank descriptions both take the single-line branch, and
        // the dialog gets empty text.
        val description = stop.description ?: ""

        if (description.isBlank()) {
            primaryText.text = intersection
            secondaryText.visibility = View.GONE
        } else {
            primaryText.text = description
            secondaryText.text = intersection
            // Visibility is restored here because a recycled row may have had the secondary line
            // hidden.
            secondaryText.visibility = View.VISIBLE
        }

        // Set on every bind, replacing a recycled row's listener, so the click uses this
        // position's stop.
        editButton.setOnClickListener { view ->
            val dialog = CodeDialogFragment.FACTORY.newInstance(
                stop.code.toString(),
                description
            )
            // The adapter's context must be an AppCompatActivity, or this cast throws when the
            // button is clicked.
            dialog.show((context as AppCompatActivity).supportFragmentManager, "editDialog")
        }
        // Keeps the button from taking focus away from the list row.
        editButton.setFocusable(false)

        return rowView
    }
}

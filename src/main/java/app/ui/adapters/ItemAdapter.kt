/*
 * Binds RouteInfo items to rows showing the line and a route string built from a format resource.
 * A recycled convertView is reused; otherwise the item layout is inflated.
 */
package app.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.transit.RouteInfo

public class ItemAdapter(
    context: Context,
    values: List<RouteInfo?>
) : ArrayAdapter<RouteInfo?>(context, R.layout.item, values) {

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item, parent, false)

        val lineLabel: TextView = rowView.findViewById(R.id.lineLabel)
        val routeLabel: TextView = rowView.findViewById(R.id.routeLabel)

        // A null entry at this position throws here.
        val route: RouteInfo = getItem(position)!!
        lineLabel.text = route.line
        // Origin and destination fill the format's two arguments in that order.
        routeLabel.text = context.getString(
            R.string.route,
            route.origin,
            route.destination
        )
        return rowView
    }
}

/*
 * One tab of the stop screen, a ListView showing the schedules of the StopViewModel it shares with
 * its activity, narrowed to a single line when the LINE argument is set. Every new schedules value
 * replaces the adapter. Tapping a row opens RouteActivity with that schedule and the Route built
 * from it.
 */
package app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.routes.StopViewModel
import app.transit.Route
import app.transit.Schedule
import app.ui.adapters.DurationAdapter
import com.dorviro.nextbusmvd.RouteActivity

/**
 * One tab of the stop screen: the stop's schedules, only [line]'s when a line is given.
 */
class RoutePageFragment : Fragment() {
    /**
     * activityViewModels makes every page observe the same schedules that StopActivity loads.
     */
    private val viewModel: StopViewModel by activityViewModels()

    companion object TAGS {
        // Position 2 gives the tag "route_page_2".
        fun tagFor(position: Int): String = "route_page_$position"

        fun newInstance(position: Int, code: String, line: String?): RoutePageFragment =
            RoutePageFragment().apply {
                arguments = bundleOf("POSITION" to position, "CODE" to code, "LINE" to line)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        // StopActivity finds the active page's list by this tag.
        list.tag = tagFor(requireArguments().getInt("POSITION"))
        val line = requireArguments().getString("LINE")
        // The observer is tied to the view's lifecycle, so it stops when the page's view is
        // destroyed.
        viewModel.schedules().observe(viewLifecycleOwner) { schedules ->
            list.adapter = DurationAdapter(requireContext(), schedules.filter { line == null || it.line == line })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val schedule = list.adapter.getItem(position) as Schedule
            // route_arg and schedule_arg are the extra names RouteActivity's own comment names.
            startActivity(
                Intent(requireContext(), RouteActivity::class.java)
                    .putExtra("route_arg", Route.fromSchedule(schedule))
                    .putExtra("schedule_arg", schedule)
            )
        }
        return list
    }
}

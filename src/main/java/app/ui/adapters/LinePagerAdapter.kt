package app.ui.adapters

import V.l_2
import androidx.fragment.app.FragmentManager
import app.ui.fragments.RoutePageFragment

public class LinePagerAdapter(
    fm: FragmentManager,
    private val lines: Set<String>,
    private val code: String
) : l_2(fm, 1) {

    private fun getLineOrDefault(position: Int, defaultValue: String? = null): String? {
        // Page 0 takes defaultValue; page n maps to element n-1 in the set's iteration order.
        return if (position == 0) defaultValue else lines.elementAt(position - 1)
    }

    @Override
    public override fun c(): Int = lines.size + 1

    @Override
    public override fun e(position: Int): String? = getLineOrDefault(position, "TODOS")

    @Override
    public override fun p(position: Int): RoutePageFragment {
        // Page 0 receives a null line.
        return RoutePageFragment.newInstance(position, code, getLineOrDefault(position))
    }
}

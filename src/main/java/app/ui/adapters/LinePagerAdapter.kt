package app.ui.adapters

import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.FragmentManager
import app.ui.fragments.RoutePageFragment

public class LinePagerAdapter(
    fm: FragmentManager,
    private val lines: Set<String>,
    private val code: String
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private fun getLineOrDefault(position: Int, defaultValue: String? = null): String? {
        // E.g. lines {A, B}: position 0 gives defaultValue, 1 gives A, 2 gives B.
        return if (position == 0) defaultValue else lines.elementAt(position - 1)
    }

    public override fun getCount(): Int = lines.size + 1

    public override fun getPageTitle(position: Int): String? = getLineOrDefault(position, "TODOS")

    public override fun getItem(position: Int): RoutePageFragment {
        return RoutePageFragment.newInstance(position, code, getLineOrDefault(position))
    }
}

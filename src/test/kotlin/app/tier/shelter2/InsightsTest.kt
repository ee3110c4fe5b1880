/*
 * Checks the Insights screen opened from the drawer: the active warehouse's figures, the
 * leaderboard tab, loading again after leaving and returning, and switching to another warehouse.
 * Figures are the texts of warehouseStatContainer, each label and value joined by a newline. They
 * are compared through waitForEqual, so the asynchronous load may arrive late.
 */
package app.tier.shelter2

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.ui.main.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Insights: the active warehouse's figures and the warehouses' leaderboard. */
class InsightsTest : ManagerAppTest() {

    @Test
    fun myWarehouseShowsTheActiveWarehouseFigures() {
        val main = openFromDrawer(R.string.menu_insights)
        // The figures come in this order: the waitlist, three period counts, three duration values
        // for the same periods, then the remaining issues and remaining vehicles.
        waitForEqual(
            listOf(
                "Vehicle waitlist\n11",
                "Today\n1", "This week\n3", "This month\n4",
                "Today\n15 hours", "This week\n14 hours", "This month\n22 hours",
                "Remaining issues\n4", "Remaining vehicles\n2"
            )
        ) { figures(main) }
        assertTrue(server.requests.contains("GET /warehouse/1/stat"))
    }

    @Test
    fun theLeaderboardRanksTheWarehousesByFixedIssues() {
        val main = openFromDrawer(R.string.menu_insights)
        tap(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view)
        val list = main.findViewById<RecyclerView>(R.id.warehouseLeaderboardRecyclerView)
        // Each row shows the rank, the warehouse name and its fixed-issue count. Rows are ordered
        // by that count, highest first.
        waitForEqual(listOf("#1 Berlin Nord 4", "#2 Hamburg Hafen 3", "#3 Paris Est 0")) {
            rows(list).map { texts(it).joinToString(" ") }
        }
    }

    @Test
    fun theLeaderboardStillLoadsAfterComingBackFromAnotherScreen() {
        val main = openFromDrawer(R.string.menu_insights)
        // Waiting for the first figure ensures the screen has loaded before the test leaves it.
        waitUntil { figures(main).firstOrNull() == "Vehicle waitlist\n11" }
        pick(main, R.string.menu_my_fleet)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()

        tap(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view)
        val list = main.findViewById<RecyclerView>(R.id.warehouseLeaderboardRecyclerView)
        // Three rows after returning show that the leaderboard loads again, not just on first
        // open.
        waitForEqual(3) { rows(list).size }
    }

    @Test
    fun anotherWarehouseReloadsTheFiguresAndAPeriodWithoutRepairsHasNoMeanTime() {
        val main = openFromDrawer(R.string.menu_insights)
        waitUntil { figures(main).firstOrNull() == "Vehicle waitlist\n11" }

        switchWarehouse(main, "Hamburg Hafen")
        // For Hamburg Hafen, Today counts 0 and its duration shows "Not available" instead of a
        // number. The reload goes to warehouse 2.
        waitForEqual(
            listOf(
                "Vehicle waitlist\n2",
                "Today\n0", "This week\n2", "This month\n3",
                "Today\nNot available", "This week\n24 hours", "This month\n32 hours",
                "Remaining issues\n1", "Remaining vehicles\n1"
            )
        ) { figures(main) }
        assertTrue(server.requests.contains("GET /warehouse/2/stat"))
    }

    /**
     * Reads the container's texts in layout order.
     */
    private fun figures(main: MainActivity) = texts(main.findViewById<View>(R.id.warehouseStatContainer))
}

/*
 * Drives the My Fleet screen of MainActivity under Robolectric against the stub server, checking
 * its per-state tabs, search, sorting and how a vehicle opens. Each test opens the screen from the
 * drawer and reads the RecyclerView whose tag is a pipeline state name. The private helpers at the
 * end turn that list's rows into joined strings or vehicle codes. Tests compare those through
 * waitForEqual, so a check keeps retrying until the asynchronous load arrives. The last test also
 * relies on the chosen sort outliving a switch to Insights and back.
 */
package app.tier.shelter2

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** My Fleet: the active warehouse's vehicles by pipeline state, searched and sorted. */
class FleetTest : ManagerAppTest() {

    @Test
    fun myFleetListsTheWarehouseVehiclesByStateAndOpensOneReadOnly() {
        val main = openFromDrawer(R.string.menu_my_fleet)

        // Each row is its texts joined by spaces, code first and day count after, e.g. "Vehicle
        // 10005 3 days". This is the order the screen shows before any sort is picked.
        waitForEqual(
            listOf(
                "Vehicle 10001 1 day", "Vehicle 10003 1 day", "Vehicle 30001 1 day", "Vehicle 10009 1 day",
                "Vehicle 10010 1 day", "Vehicle 10013 1 day", "Vehicle 10017 1 day", "Vehicle 10005 3 days",
                "Vehicle 20001 9 days"
            )
        ) { rows(main, "REGISTERED_VEHICLES") }
        assertTrue(server.requests.contains("GET /warehouse/1/fleet"))
        // Only the old vehicle's days are marked.
        val white = ContextCompat.getColor(main, R.color.white)
        // The row listed at nine days gets white day text and the three-day row does not, so the
        // marking separates these two rows.
        assertEquals(white, days(main, "REGISTERED_VEHICLES", "Vehicle 20001").currentTextColor)
        assertNotEquals(white, days(main, "REGISTERED_VEHICLES", "Vehicle 10005").currentTextColor)

        // Tab index 1 holds the VEHICLES_IN_REPAIR list and index 2 the VEHICLES_READY_TO_DEPLOY
        // list, as the waits after each tap show.
        tap(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view)
        waitForEqual(listOf("Vehicle 10002 1 day", "Vehicle 20002 12 days")) { rows(main, "VEHICLES_IN_REPAIR") }

        tap(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.view)
        waitForEqual(listOf("Vehicle 10004 10 days")) { rows(main, "VEHICLES_READY_TO_DEPLOY") }
        tap(row(main, "VEHICLES_READY_TO_DEPLOY", "Vehicle 10004"))

        val started = waitForStart(VehicleDetailsActivity::class.java)
        // Tapping a row first looks the vehicle up by its code; only then does the details screen
        // start.
        assertTrue(server.requests.contains("GET /vehicle?vehicleCode=10004"))
        // The Vehicle parcel is read with the app's class loader set on the extras, so that
        // unparceling can find the Vehicle class.
        started.setExtrasClassLoader(Vehicle::class.java.classLoader)
        assertEquals("veh-0004", started.getParcelableExtra<Vehicle>("vehicle")!!.vehicleId)
        // Read-only means the intent carries allowVehicleInteractions set to false; the default of
        // true would make a missing extra fail this check.
        assertFalse(started.getBooleanExtra("allowVehicleInteractions", true))
    }

    @Test
    fun myFleetStillListsAfterComingBackFromAnotherScreen() {
        val main = openFromDrawer(R.string.menu_my_fleet)
        // Waiting for all nine registered rows ensures the fleet has loaded before the test leaves
        // the screen.
        waitForEqual(9) { codes(main).size }
        pick(main, R.string.menu_insights)
        main.onBackPressedDispatcher.onBackPressed()
        // Idling the main looper runs the queued back navigation, so My Fleet is shown again
        // before its second tab is tapped.
        shadowOf(Looper.getMainLooper()).idle()

        tap(main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.view)
        waitForEqual(listOf("Vehicle 10002 1 day", "Vehicle 20002 12 days")) { rows(main, "VEHICLES_IN_REPAIR") }
    }

    @Test
    fun searchMatchesCodesAnywhereAndTheChosenSortIsKept() {
        val main = openFromDrawer(R.string.menu_my_fleet)
        waitForEqual(9) { codes(main).size }

        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("0001", false)
        // The query matches anywhere in a code: 10001, 30001 and 20001 all contain "0001". The
        // matches keep the order of the unsorted list.
        waitForEqual(listOf(10001, 30001, 20001)) { codes(main) }
        (search.actionView as SearchView).setQuery("", false)
        waitForEqual(9) { codes(main).size }

        // The nine codes in ascending order, which is what the first sort by name gives.
        val byCode = listOf(10001, 10003, 10005, 10009, 10010, 10013, 10017, 20001, 30001)
        sortBy(main, R.id.sortByNameContainer)
        waitForEqual(byCode) { codes(main) }
        assertEquals("Sort by name", main.findViewById<TextView>(R.id.sortButton).text.toString())
        // The same criterion again turns the order round; the other one keeps the direction.
        sortBy(main, R.id.sortByNameContainer)
        waitForEqual(byCode.reversed()) { codes(main) }
        sortBy(main, R.id.sortByTimeContainer)
        // The repeated name sort made the order descending, and sorting by time keeps that
        // direction, so most days come first. That puts 20001 (9 days), then 10005 (3 days), then
        // the one-day rows in their list order.
        val oldestFirst = listOf(20001, 10005, 10001, 10003, 30001, 10009, 10010, 10013, 10017)
        waitForEqual(oldestFirst) { codes(main) }
        assertEquals("Sort by time", main.findViewById<TextView>(R.id.sortButton).text.toString())

        // Back on My Fleet later, the vehicles come in the chosen order.
        pick(main, R.string.menu_insights)
        // Waiting for the fleet list to leave the hierarchy makes the next pick build My Fleet
        // anew, rather than reading the old list again.
        waitUntil { main.findViewById<RecyclerView>(R.id.vehiclesRecyclerView) == null }
        pick(main, R.string.menu_my_fleet)
        waitForEqual(oldestFirst) { codes(main) }
    }

    /**
     * Taps the sort button, takes the dialog that the tap opens, and taps the option container
     * with the given id.
     */
    private fun sortBy(main: MainActivity, option: Int) {
        tap(tapForDialog(main.findViewById(R.id.sortButton)).findViewById(option))
    }

    /** The list of this pipeline state's tab. */
    private fun list(main: MainActivity, state: String) =
        viewsWithId(main.window.decorView, R.id.vehiclesRecyclerView).first { it.tag == state } as RecyclerView

    /**
     * Reduces each row of the state's list to its texts joined by single spaces.
     */
    private fun rows(main: MainActivity, state: String) = rows(list(main, state)).map { texts(it).joinToString(" ") }

    /**
     * Picks the first row that has a text exactly equal to the code string, such as "Vehicle
     * 10004", not a row that merely contains those characters.
     */
    private fun row(main: MainActivity, state: String, code: String) = rows(list(main, state)).first { code in texts(it) }

    private fun days(main: MainActivity, state: String, code: String) =
        row(main, state, code).findViewById<TextView>(R.id.daysCountTextView)

    /**
     * Reads only the REGISTERED_VEHICLES tab and takes the number between "Vehicle " and the next
     * space, so "Vehicle 20001 9 days" gives 20001.
     */
    private fun codes(main: MainActivity) =
        rows(main, "REGISTERED_VEHICLES").map { it.substringAfter("Vehicle ").substringBefore(" ").toInt() }
}

/*
 * Tests the main screen's navigation drawer and warehouse selector against the stub backend. It
 * covers the items each account's role sees, navigating and reloading by picking drawer items, the
 * location warning, the quit dialog, signing out through splash to sign-in, the privacy links, and
 * choosing the closest warehouse. Reload events are collected by subscribing to
 * EventBus.mainActivityEvents around an action and disposing the subscription before the
 * assertions. The private helpers open the drawer and scroll its RecyclerView so each row gets
 * bound, read the selector dialog's rows as name and mark pairs, and place the device through
 * Robolectric's LocationManager shadow.
 */
package app.tier.shelter2

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.ui.authentication.AuthenticationActivity
import app.tier.shelter2.ui.base.EventBus
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.splash.SplashActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

class DrawerTest : AppTest() {

    @Test
    fun drawerNavigatesReloadsTheCurrentScreenWarnsAndAsksBeforeQuitting() {
        signIn("mara.manager@example.com")
        val main = launch(MainActivity::class.java)
        val reloads = mutableListOf<MainActivity.Events>()
        // Collects every main activity event from here until the dispose below, so the assertion
        // sees exactly what the second pick caused.
        val subscription = EventBus.mainActivityEvents.subscribe { reloads += it }

        // Without the location permission the warning leads to the app's settings.
        openDrawer(main)
        // No location permission was granted in this test, so the warning shows its
        // not-at-warehouse text.
        val warning = main.findViewById<TextView>(R.id.locationWarning)
        waitUntil { warning.isShown }
        assertEquals("You are not at your selected warehouse", warning.text.toString())
        warning.performClick()
        // The tap opens the system's details page for this app's own package.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:app.tier.shelter2", settings.dataString)

        // The first pick navigates. The second pick of the same item stays on that destination and
        // only sends RELOAD_CONTENTS, exactly once.
        pick(main, "Outfleeting requests")
        waitUntil { destination(main) == R.id.outfleetingFragment }
        pick(main, "Outfleeting requests")
        waitUntil { reloads.isNotEmpty() }
        subscription.dispose()
        assertEquals(listOf(MainActivity.Events.RELOAD_CONTENTS), reloads)
        assertEquals(R.id.outfleetingFragment, destination(main))

        // Back is pressed only after the drawer has finished closing. The press then brings up the
        // quit dialog, and the activity does not finish until that dialog's positive button is
        // tapped.
        settleDrawer(main)
        main.onBackPressed()
        val quit = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Quit", shadowOf(quit).title)
        assertFalse(main.isFinishing)
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the click's work run on the main looper before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun signOutFromTheDrawerGoesThroughSplashToSignInWhereAnotherUserSignsIn() {
        signIn("walter.admin@example.com")
        val main = launch(MainActivity::class.java)

        pick(main, "Sign out")

        // Signing out goes through the splash screen to the sign-in screen, finishing MainActivity
        // and clearing the Firebase user on the way.
        follow(SplashActivity::class.java)
        val signIn = follow(AuthenticationActivity::class.java)
        assertTrue(main.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // Answers the Google sign-in request with another account's e-mail, as the account picker
        // would. The next MainActivity then shows that mechanic's name and the reduced item list.
        shadowOf(signIn).receiveResult(startGoogleSignIn(signIn), Activity.RESULT_OK, account("nina.mechanic@example.com"))
        val next = follow(MainActivity::class.java)
        waitUntil { next.findViewById<TextView>(R.id.userName).text.toString() == "Nina Mechanic" }
        assertEquals(listOf("Identify", "Privacy", "Sign out"), drawerItems(next))
    }

    @Test
    fun privacyPolicyOpensFromTheSignInLinkAndTheDrawer() {
        // The sign-in screen opens without a signed-in user, and its privacy link must give the
        // same intent as the drawer item does later.
        val signIn = launch(AuthenticationActivity::class.java)
        signIn.findViewById<View>(R.id.privacyTextView).performClick()
        assertPrivacyPolicy(shadowOf(signIn).nextStartedActivity)

        signIn("mike.mechanic@example.com")
        val main = launch(MainActivity::class.java)
        pick(main, "Privacy")
        assertPrivacyPolicy(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun choosingTheClosestWarehouseChangesTheHeaderAndReloads() {
        // The permission and the last known location are set up before the splash screen launches,
        // so startup already knows where the device is.
        locatedAt(HAMBURG)
        signIn("mara.manager@example.com")
        launch(SplashActivity::class.java)
        val main = follow(MainActivity::class.java)
        val reloads = mutableListOf<MainActivity.Events>()
        val subscription = EventBus.mainActivityEvents.subscribe { reloads += it }
        openDrawer(main)
        val header = main.findViewById<TextView>(R.id.currentWarehouseName)
        val warning = main.findViewById<TextView>(R.id.locationWarning)
        // Located near the other warehouse, the header still names the current one while the
        // warning offers an update.
        waitUntil { header.text.toString() == "Berlin Nord" && warning.isShown }
        assertEquals("Update warehouse", warning.text.toString())

        // The warning opens the selector, with the closest warehouse marked.
        warning.performClick()
        val rows = warehouseRows()
        assertEquals(listOf("Berlin Nord" to false, "Hamburg Hafen" to true), rows.map(::nameAndMark))
        // The second row is the one marked as closest; picking it patches the active warehouse,
        // reloads once and hides the warning.
        rows[1].performClick()

        waitUntil { header.text.toString() == "Hamburg Hafen" }
        subscription.dispose()
        assertTrue(server.requests.contains("PATCH /me/active-warehouse"))
        assertEquals(listOf(MainActivity.Events.RELOAD_CONTENTS), reloads)
        assertEquals(View.GONE, warning.visibility)
    }

    @Test
    fun drawerItemsAndTheSelectorFollowTheUser() {
        val all = listOf("Identify", "Mechanics", "Outfleeting requests", "Insights", "My fleet", "Privacy", "Sign out")
        // Each case holds an account, the drawer items it should see, and whether the warehouse
        // selector opens for it; only the mechanic gets the short list and no selector.
        val cases = listOf(
            Triple("mike.mechanic@example.com", listOf("Identify", "Privacy", "Sign out"), false),
            Triple("mara.manager@example.com", all, true),
            Triple("adam.admin@example.com", all, true),
            Triple("sue.super@example.com", all, true),
        )
        for ((email, items, selectorOpens) in cases) {
            signIn(email)
            launch(SplashActivity::class.java)
            val main = follow(MainActivity::class.java)
            assertEquals(email, items, drawerItems(main))

            // Clears the previous case's dialog, so a selector that fails to open gives null, and
            // null compares as false.
            ShadowAlertDialog.reset()
            main.findViewById<View>(R.id.warehouseSelector).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(email, selectorOpens, ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
        }
    }

    @Test
    fun closestWarehouseIsMarkedWhereverItIsListed() {
        // Walter's warehouses are 2 and 3, in that order; he works for 3.
        val locations = locatedAt(HAMBURG)
        signIn("walter.admin@example.com")
        launch(SplashActivity::class.java)
        var main = follow(MainActivity::class.java)
        assertEquals(listOf("Hamburg Hafen" to true, "Paris Est" to false), selectorRows(main))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.locationWarning).visibility)

        // At the warehouse he works for, nothing is marked.
        shadowOf(locations).simulateLocation(location(PARIS, time = 60_000))
        shadowOf(Looper.getMainLooper()).idle()
        main = launch(MainActivity::class.java)
        assertEquals(listOf("Hamburg Hafen" to false, "Paris Est" to false), selectorRows(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.locationWarning).visibility)
    }

    private fun openDrawer(main: Activity) {
        // Opens the drawer without animation, and the idle lets its content bind.
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the drawer's closing slide run frame by frame until it is closed. */
    private fun settleDrawer(main: Activity) {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // DrawerLayout moves its closing slide forward in computeScroll, which runs while the view
        // is drawn. Each step therefore idles one 16 ms frame and then draws the window into an
        // offscreen bitmap of the drawer's size.
        val frame = Canvas(Bitmap.createBitmap(drawer.width, drawer.height, Bitmap.Config.ARGB_8888))
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            main.window.decorView.draw(frame)
            !drawer.isDrawerOpen(GravityCompat.START)
        }
    }

    /** Opens the drawer and lists its items, scrolling through them. */
    private fun drawerItems(main: Activity): List<String> {
        openDrawer(main)
        val list = main.findViewById<RecyclerView>(R.id.navigationList)
        // The count comes from the adapter, because the RecyclerView creates views only for the
        // rows in sight.
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        return (0 until list.adapter!!.itemCount).map { drawerRow(list, it).text.toString() }
    }

    /** Opens the drawer, scrolls to the item with this text and picks it. */
    private fun pick(main: Activity, item: String) {
        // An item missing from the list gives -1, and drawerRow then waits until the timeout.
        val position = drawerItems(main).indexOf(item)
        drawerRow(main.findViewById(R.id.navigationList), position).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun drawerRow(list: RecyclerView, position: Int): TextView {
        // Scrolls first, so that the row at this position gets a bound view holder that can be
        // read.
        list.scrollToPosition(position)
        var row: TextView? = null
        waitUntil { (list.findViewHolderForAdapterPosition(position)?.itemView as TextView?)?.also { row = it } != null }
        return row!!
    }

    private fun destination(main: Activity) =
        Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id

    /**
     * Both entry points must open the same page with ACTION_VIEW.
     */
    private fun assertPrivacyPolicy(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.company.example/privacy-policy/", intent.dataString)
    }

    /** Grants the location permission and puts the device at this place; returns the LocationManager. */
    private fun locatedAt(place: Pair<Double, Double>): LocationManager {
        val app = RuntimeEnvironment.getApplication()
        // Grants the permission, enables the network provider, and sets a last known fix with time
        // 1_000 so later simulated fixes count as newer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(place, time = 1_000))
        return locations
    }

    /**
     * Each pair is read as latitude first and longitude second.
     */
    private fun location(place: Pair<Double, Double>, time: Long) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = place.first
        longitude = place.second
        this.time = time
    }

    /** Opens the warehouse selector from the drawer header and lists its rows as name and mark. */
    private fun selectorRows(main: Activity): List<Pair<String, Boolean>> {
        val header = main.findViewById<TextView>(R.id.currentWarehouseName)
        // Waits until the header shows a warehouse before opening the selector, and clears the old
        // dialog so the rows come from this one.
        waitUntil { header.text.isNotEmpty() }
        ShadowAlertDialog.reset()
        main.findViewById<View>(R.id.warehouseSelector).performClick()
        return warehouseRows().map(::nameAndMark)
    }

    private fun warehouseRows(): List<View> {
        var rows: List<View> = emptyList()
        waitUntil {
            val list = ShadowAlertDialog.getLatestAlertDialog()?.findViewById<RecyclerView>(R.id.warehouseList)
            // Reads only the rows currently attached to the dialog's list, and keeps waiting while
            // there are none.
            rows = list?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty()
            rows.isNotEmpty()
        }
        return rows
    }

    /**
     * A row counts as marked when its currentWarehouseIcon is visible.
     */
    private fun nameAndMark(row: View) =
        row.findViewById<TextView>(R.id.warehouseName).text.toString() to
            (row.findViewById<View>(R.id.currentWarehouseIcon).visibility == View.VISIBLE)

    companion object {
        // Latitude and longitude pairs given to locatedAt and location.
        private val HAMBURG = 53.55 to 9.99
        private val PARIS = 48.87 to 2.35
    }
}

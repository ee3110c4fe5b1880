package app.tier.shelter2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs the app as a manager does: Mara (mr_manager, warehouses 1 and 2, active 1), from
 * MainActivity's drawer. The screen is tall, so that the drawer and the lists lay out every row.
 */
@Config(qualifiers = "w360dp-h1600dp")
abstract class ManagerAppTest : AppTest() {

    protected val manager = "mara.manager@example.com"

    /** Signs Mara in, starts MainActivity and picks the drawer item with this label. */
    protected fun openFromDrawer(label: Int): MainActivity {
        signIn(manager)
        val main = launch(MainActivity::class.java)
        pick(main, label)
        return main
    }

    /** Opens the drawer and taps the item with this label. */
    protected fun pick(main: MainActivity, label: Int) {
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        tap(waitForRow(main.findViewById(R.id.navigationList), main.getString(label)))
    }

    /** Picks this warehouse in the drawer's warehouse selector and waits until the server has it. */
    protected fun switchWarehouse(main: MainActivity, name: String) {
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        val dialog = tapForDialog(main.findViewById(R.id.warehouseSelector))
        tap(waitForRow(dialog.findViewById(R.id.warehouseList), name))
        waitUntil { server.requests.any { it.startsWith("PATCH /me/active-warehouse") } }
    }

    /** The row of this list that shows the text, once the list shows it. */
    protected fun waitForRow(list: RecyclerView, text: String): View {
        var row: View? = null
        waitUntil {
            row = rows(list).firstOrNull { text in texts(it) }
            row != null
        }
        return row!!
    }

    protected fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** The views under this one with this id, in layout order. */
    protected fun viewsWithId(view: View, id: Int): List<View> = allViews(view).filter { it.id == id }

    /** The action bar's menu items by title, once the menu is up to date. */
    protected fun menuItems(screen: Activity): Map<String, View> {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return allViews(screen.window.decorView).filterIsInstance<ActionMenuItemView>().associateBy { it.itemData.title.toString() }
    }

    private fun allViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

    /** Taps the view and waits for the dialog it opens. */
    protected fun tapForDialog(view: View): Dialog {
        val before = ShadowDialog.getLatestDialog()
        tap(view)
        waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog()
    }

    /** Waits for the app to start an activity of this class and returns the Intent, without starting it. */
    protected fun <A : Activity> waitForStart(activity: Class<A>): Intent {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        waitUntil { application.nextStartedActivity?.also { started = it }?.component?.className == activity.name }
        return started!!
    }

    /** Taps the view as a user can: only when it is shown and enabled. */
    protected fun tap(view: View) {
        assertTrue("not tappable: $view", view.isShown && view.isEnabled)
        view.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Types into the field as a user can: only when it is shown and enabled. */
    protected fun type(field: EditText, text: String) {
        assertTrue("not editable: $field", field.isShown && field.isEnabled)
        field.setText(text)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Picks the item of this spinner as a user can: only when it is shown and enabled. */
    protected fun choose(spinner: Spinner, item: String) {
        assertTrue("not selectable: $spinner", spinner.isShown && spinner.isEnabled)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item }, false)
    }

    /** How many mechanics the app has sent to the server, invited or saved. */
    protected fun puts() = server.requests.count { it == "PUT /user/mechanic" }

    /** Waits until [actual] gives [expected]; fails showing the last value otherwise. */
    protected fun <T> waitForEqual(expected: T, actual: () -> T) {
        runCatching { waitUntil { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** GET on the stub server as the manager: the status and the JSON body. */
    protected fun serverGet(path: String): Pair<Int, String> {
        val connection = URL(server.url + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("X-Auth-Token", "id-token:$manager")
        val status = connection.responseCode
        val body = (if (status < 400) connection.inputStream else connection.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        return status to body
    }

    protected fun serverObject(path: String): JSONObject = serverGet(path).let { (status, body) ->
        assertEquals(body, 200, status)
        JSONObject(body)
    }
}

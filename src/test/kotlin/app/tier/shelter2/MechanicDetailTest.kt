/*
 * Drives UserDetailActivity for existing mechanics opened by id. Each test signs the manager in
 * through openMechanic, acts through the action bar menu and the form, then reads the stub
 * server's copy of the mechanic back with serverObject or serverGet to check what was stored.
 * Saves finish later than the tap, so steps wait on the server's request log or on the save button
 * being enabled again before checking anything. The menu items offered depend on the mechanic's
 * state, so the tests compare exact sets of titles.
 */
package app.tier.shelter2

import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.tier.shelter2.ui.userdetail.UserDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** One mechanic, opened from the mechanics list: viewed, edited, suspended, deleted. */
class MechanicDetailTest : ManagerAppTest() {

    @Test
    fun aManagerEditsAMechanicAndExtendsTheAccess() {
        val screen = openMechanic(11)
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("Nina Mechanic", "nina.mechanic@example.com", "Berlin, Berlin Nord")))
        assertTrue(texts(screen).any { it.startsWith("Access expires on ") })

        tap(menuItems(screen).getValue("Edit"))
        type(screen.findViewById(R.id.name), "Nina Neumann")
        choose(screen.findViewById(R.id.duration), "Access for Four weeks")
        tap(screen.findViewById(R.id.save))
        // The PUT in the log only shows that the request was sent. The save button being enabled
        // again is the screen's sign that the save is over, so both are awaited before the server
        // copy is read.
        waitUntil { server.requests.contains("PUT /user/mechanic") && screen.findViewById<TextView>(R.id.save).isEnabled }

        val nina = serverObject("/user/mechanic/11")
        assertEquals("Nina Neumann", nina.getString("fullName"))
        assertEquals("active", nina.getString("status"))
        val expiry = OffsetDateTime.parse(nina.getString("accessExpiry"))
        // Four weeks is 28 × 24 = 672 hours. HOURS.between truncates, so the few seconds between
        // saving and reading now can give 671, hence the range.
        assertTrue(expiry.toString(), ChronoUnit.HOURS.between(OffsetDateTime.now(), expiry) in 671..672)
        // The screen shows the saved mechanic.
        val newExpiry = "Access expires on " + DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(ZoneId.systemDefault()).format(expiry)
        // The expected text uses the device's zone and minute precision. waitForEqual keeps
        // polling until the screen has reloaded the saved mechanic.
        waitForEqual(listOf("Nina Neumann", newExpiry)) {
            listOf(screen.findViewById<EditText>(R.id.name).text.toString(), screen.findViewById<TextView>(R.id.durationRationale).text.toString())
        }
        // After a successful save the form is read-only again, so the name field is disabled.
        assertFalse(screen.findViewById<EditText>(R.id.name).isEnabled)
    }

    @Test
    fun aCorrectedEditSavesAfterAFailedSave() {
        val screen = openMechanic(11)
        tap(menuItems(screen).getValue("Edit"))
        // Another mechanic's address: the server refuses it.
        type(screen.findViewById(R.id.email), "mike.mechanic@example.com")
        tap(screen.findViewById(R.id.save))
        // Exactly one PUT was sent and the button is enabled again, so the refused save is over;
        // the server still holds the old address.
        waitUntil { puts() == 1 && screen.findViewById<TextView>(R.id.save).isEnabled }
        assertEquals("nina.mechanic@example.com", serverObject("/user/mechanic/11").getString("email"))

        tap(menuItems(screen).getValue("Edit"))
        type(screen.findViewById(R.id.email), "nina.neumann@example.com")
        tap(screen.findViewById(R.id.save))
        // The second PUT carries the corrected address. The stored email is then polled until it
        // matches.
        waitUntil { puts() == 2 }
        waitForEqual("nina.neumann@example.com") { serverObject("/user/mechanic/11").getString("email") }
    }

    @Test
    fun aManagerSuspendsAMechanic() {
        val screen = openMechanic(11)
        // An active mechanic is offered all three actions. After suspending, Suspend user
        // disappears and only Edit and Delete remain.
        assertEquals(setOf("Edit", "Suspend user", "Delete"), menuItems(screen).keys)
        val dialog = tapForDialog(menuItems(screen).getValue("Suspend user")) as AlertDialog
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        waitUntil { "User suspended" in texts(screen) }

        assertEquals("suspended", serverObject("/user/mechanic/11").getString("status"))
        assertEquals(setOf("Edit", "Delete"), menuItems(screen).keys)

        // Editing a suspended mechanic keeps the suspension.
        tap(menuItems(screen).getValue("Edit"))
        type(screen.findViewById(R.id.name), "Nina Neumann")
        tap(screen.findViewById(R.id.save))
        waitForEqual("Nina Neumann") { serverObject("/user/mechanic/11").getString("fullName") }
        assertEquals("suspended", serverObject("/user/mechanic/11").getString("status"))
    }

    @Test
    fun suspendIsNotOfferedForASuspendedOrAnExpiredMechanic() {
        // Neither id 15 nor the expired id 16 gets Suspend user; for 16 the screen also shows an
        // expired access.
        assertEquals(setOf("Edit", "Delete"), menuItems(openMechanic(15)).keys)
        val expired = openMechanic(16)
        assertTrue(texts(expired).any { it.startsWith("Access expired on ") })
        assertEquals(setOf("Edit", "Delete"), menuItems(expired).keys)
    }

    @Test
    fun aManagerDeletesAMechanicAfterConfirming() {
        val screen = openMechanic(11)
        val dialog = tapForDialog(menuItems(screen).getValue("Delete")) as AlertDialog
        assertEquals("Do you want to delete Nina Mechanic?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
        // The screen closes itself once the delete is done. The server's 404 afterwards confirms
        // the mechanic is gone.
        waitUntil { screen.isFinishing }

        assertTrue(server.requests.contains("DELETE /user/mechanic/11"))
        assertEquals(404, serverGet("/user/mechanic/11").first)
    }

    /** Opens the mechanic as the mechanics list does, and waits until the screen shows them. */
    private fun openMechanic(id: Int): UserDetailActivity {
        signIn(manager)
        val intent = Intent(RuntimeEnvironment.getApplication(), UserDetailActivity::class.java).putExtra("mechanicId", id)
        val screen = launch(UserDetailActivity::class.java, intent)
        // A non-empty name and a built menu mean the mechanic has loaded, so callers read texts
        // and menu items without waiting again.
        waitUntil { screen.findViewById<EditText>(R.id.name).text.isNotEmpty() && menuItems(screen).isNotEmpty() }
        return screen
    }
}

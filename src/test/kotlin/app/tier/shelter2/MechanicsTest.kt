/*
 * Covers the active warehouse's mechanics list and the invitation flow. The list tests open the
 * list from the drawer and read each ViewPager tab's RecyclerView as strings built from each row's
 * first two texts. The invitation tests launch UserDetailActivity with mechanicId -1, fill in name
 * and email, save, and then read the finishing screen's result code and its inviteResult extra.
 * Server state is checked through the stub server's access list for warehouse 1. puts() counts the
 * PUT /user/mechanic requests sent, which shows whether a save reached the server at all.
 */
package app.tier.shelter2

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.userdetail.UserDetailActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit

/** The mechanics of the active warehouse, and inviting a new one. */
class MechanicsTest : ManagerAppTest() {

    @Test
    fun mechanicsAreListedByStateActiveOnesByExpiryAndARowOpensTheMechanic() {
        val main = openFromDrawer(R.string.menu_mechanics)
        // Tab 0 holds mechanics grouped under expiry headers, and each header shows its count, 2
        // here. Tab 1 holds the suspended one. waitForEqual polls because the list fills only
        // after loading.
        waitForEqual(
            listOf(
                "Access expires within a day 2", "Sam Expired sam.expired@example.com", "Mike Mechanic mike.mechanic@example.com",
                "Access expires within a week 2", "Nina Mechanic nina.mechanic@example.com", "Quinn Pending quinn.pending@example.com",
                "Access expires within a month 2", "Paula Mechanic paula.mechanic@example.com", "Oskar Mechanic oskar.mechanic@example.com"
            )
        ) { page(main, 0) }
        assertEquals(listOf("Rita Suspended rita.suspended@example.com"), page(main, 1))

        // Tapping a row only asks for UserDetailActivity. waitForStart captures that intent
        // without running it, and it carries the mechanic's id, 11 for Nina.
        tap(rows(lists(main)[0]).first { "Nina Mechanic" in texts(it) })
        assertEquals(11, waitForStart(UserDetailActivity::class.java).getIntExtra("mechanicId", 0))
    }

    @Test
    fun aManagerInvitesAMechanic() {
        val main = openFromDrawer(R.string.menu_mechanics)
        // page gives an empty list until tab 0's RecyclerView exists and has rows, so this waits
        // for the list to load before the add button is tapped.
        waitUntil { page(main, 0).isNotEmpty() }
        tap(main.findViewById(R.id.addMechanic))
        val request = waitForStart(UserDetailActivity::class.java)
        // The requested activity is not started by itself in the test, so it is launched from the
        // captured intent, and its result is later handed back to main by hand.
        val invite = launch(UserDetailActivity::class.java, request)
        // Four entries in the duration spinner mean the form's choices have loaded.
        waitUntil { invite.findViewById<Spinner>(R.id.duration).count == 4 }
        // The active warehouse, which can't be changed for an invitation.
        assertEquals("Berlin, Berlin Nord", invite.findViewById<Spinner>(R.id.warehouse).selectedItem)
        assertFalse(invite.findViewById<Spinner>(R.id.warehouse).isEnabled)

        fill(invite, "Walter Mechanic", "walter.mechanic@example.com")
        choose(invite.findViewById(R.id.duration), "Access for One week")
        tap(invite.findViewById(R.id.save))
        waitUntil { invite.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(invite).resultCode)
        // inviteResult 0 marks a new invitation. -1 is the fallback passed to getIntExtra and
        // would mean the extra was missing.
        assertEquals(0, shadowOf(invite).resultIntent.getIntExtra("inviteResult", -1))

        val invited = mechanicsOfWarehouse1().single { it.getString("userEmail") == "walter.mechanic@example.com" }
        assertEquals("Walter Mechanic", invited.getString("userName"))
        assertEquals("pending", invited.getString("userStatus"))
        val expiry = OffsetDateTime.parse(invited.getString("accessExpiry"))
        // One week is 7 × 24 = 168 hours. HOURS.between truncates, so the seconds elapsed since
        // saving can give 167.
        assertTrue(expiry.toString(), ChronoUnit.HOURS.between(OffsetDateTime.now(), expiry) in 167..168)

        // Delivers the invite screen's result to main. Only after that does main show User
        // invited.
        shadowOf(main).receiveResult(request, shadowOf(invite).resultCode, shadowOf(invite).resultIntent)
        waitUntil { "User invited" in texts(main) }
    }

    @Test
    fun anExistingAddressIsRefusedAndACompanyAddressIsInvitedOnlyOnASecondSave() {
        signIn(manager)
        val existing = openInvitation()
        fill(existing, "Nina Again", "nina.mechanic@example.com")
        tap(existing.findViewById(R.id.save))
        waitUntil { existing.isFinishing }
        // An address that already belongs to a mechanic ends the invitation with inviteResult 1
        // instead of 0.
        assertEquals(1, shadowOf(existing).resultIntent.getIntExtra("inviteResult", -1))

        val colleague = openInvitation()
        fill(colleague, "Carla Colleague", "carla@company.example")
        val warning = tapForDialog(colleague.findViewById(R.id.save)) as AlertDialog
        assertEquals("Invalid recipient", warning.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The warning comes before anything is sent. puts() is still 1, which counts only the
        // first invitation's request.
        assertEquals(1, puts())
        tap(warning.getButton(AlertDialog.BUTTON_POSITIVE))

        // Saving again after dismissing the warning sends the invitation, and the screen finishes
        // with inviteResult 0.
        tap(colleague.findViewById(R.id.save))
        waitUntil { colleague.isFinishing }
        assertEquals(0, shadowOf(colleague).resultIntent.getIntExtra("inviteResult", -1))
        assertTrue(mechanicsOfWarehouse1().any { it.getString("userEmail") == "carla@company.example" })
    }

    @Test
    fun saveWaitsForAValidAddressAndACorrectedFormSavesAfterAFailedSave() {
        signIn(manager)
        val invite = openInvitation()
        val save = invite.findViewById<TierButton>(R.id.save)
        fill(invite, "Walter Mechanic", "walter.mechanic@")
        // Save stays disabled until the address is complete. Both walter.mechanic@ and
        // walter.mechanic@example keep it off, and only the .com form enables it.
        assertFalse(save.isEnabled)
        type(invite.findViewById(R.id.email), "walter.mechanic@example")
        assertFalse(save.isEnabled)
        type(invite.findViewById(R.id.email), "walter.mechanic@example.com")
        assertTrue(save.isEnabled)

        // The server refuses a blank name.
        type(invite.findViewById(R.id.name), "  ")
        tap(save)
        // A refused save leaves the screen open. One PUT was sent, the button is enabled and no
        // longer loading, and the activity is not finishing.
        waitUntil { puts() == 1 && save.isEnabled && !save.isLoading }
        assertFalse(invite.isFinishing)

        // The form is reopened with Edit before the name is corrected.
        tap(menuItems(invite).getValue("Edit"))
        type(invite.findViewById(R.id.name), "Walter Mechanic")
        tap(save)
        waitUntil { invite.isFinishing }
        assertEquals(0, shadowOf(invite).resultIntent.getIntExtra("inviteResult", -1))
        // Two PUTs were sent: the refused one and the accepted one.
        assertEquals(2, puts())
    }

    /** The page's rows, each as its first two texts. */
    private fun page(main: Activity, index: Int) =
        lists(main).getOrNull(index)?.let { rows(it).map { row -> texts(row).take(2).joinToString(" ") } } ?: emptyList()

    /** The lists of the tabs, left to right. */
    private fun lists(main: Activity) = viewsWithId(main.findViewById<ViewPager>(R.id.viewPager), R.id.recyclerView)
        .map { it as RecyclerView }
        .sortedBy { IntArray(2).also(it::getLocationInWindow)[0] }

    /**
     * mechanicId -1 opens the screen as a new invitation. The wait for 4 durations and 2
     * warehouses, Mara's two, ensures both spinners are filled before anything is typed.
     */
    private fun openInvitation(): UserDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), UserDetailActivity::class.java).putExtra("mechanicId", -1)
        val screen = launch(UserDetailActivity::class.java, intent)
        waitUntil { screen.findViewById<Spinner>(R.id.duration).count == 4 && screen.findViewById<Spinner>(R.id.warehouse).count == 2 }
        return screen
    }

    /**
     * Each type call asserts that its field is shown and enabled, so fill fails on a form that is
     * not editable.
     */
    private fun fill(screen: Activity, name: String, email: String) {
        type(screen.findViewById<EditText>(R.id.name), name)
        type(screen.findViewById<EditText>(R.id.email), email)
    }

    /** Warehouse 1's mechanics as the server has them. */
    private fun mechanicsOfWarehouse1() = JSONArray(serverGet("/user/mechanic/access/warehouse/1").second).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }
}

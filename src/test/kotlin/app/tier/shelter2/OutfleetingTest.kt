/*
 * Tests the outfleeting-requests screen, opened from the drawer, against the test server. A
 * manager accepts or rejects the one request shown, and each test then checks the list, the calls
 * sent and the vehicle state kept on the server. Each tap goes through a confirmation dialog.
 * `tapOnRequest` returns that dialog and `answer` presses one of its buttons and waits for it to
 * close, so the two are always called as a pair. `requests` reads the rows only while the list is
 * visible, which lets the waits poll it before it appears.
 */
package app.tier.shelter2

import android.app.Dialog
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Outfleeting requests of the active warehouse, accepted or rejected after a confirmation. */
class OutfleetingTest : ManagerAppTest() {

    @Test
    fun aManagerAcceptsAnOutfleetingRequestAfterConfirming() {
        // `accepts` is the counter that the wait below expects to reach 1 once the first accept
        // has gone to the server and failed.
        val accepts = fail("PATCH /outfleeting-request/1/state")
        val main = openFromDrawer(R.string.menu_outfleeting_requests)
        waitForEqual(
            listOf(listOf("ID\n10014", "Model\nES400B", "Mechanic\nMike Mechanic", "Reason\nFRAME\nDeck - Destroyed", "Reject", "Accept"))
        ) { requests(main) }

        // Cancelling the confirmation sends nothing.
        answer(tapOnRequest(main, R.id.acceptButton), DialogInterface.BUTTON_NEGATIVE)
        // After cancelling, no PATCH of any kind may have reached the server.
        assertFalse(server.requests.any { it.startsWith("PATCH") })

        // The first accept fails and the request stays; accepting again works.
        answer(tapOnRequest(main, R.id.acceptButton), DialogInterface.BUTTON_POSITIVE)
        waitUntil { accepts.get() == 1 }
        Thread.sleep(300)
        answer(tapOnRequest(main, R.id.acceptButton), DialogInterface.BUTTON_POSITIVE)
        waitUntil { main.findViewById<TextView>(R.id.emptyTextView).isShown }
        assertEquals("No outfleeting requests for this warehouse.\n\nBerlin Nord", main.findViewById<TextView>(R.id.emptyTextView).text.toString())
        // From the first PATCH on, the outfleeting calls must be exactly one state change and one
        // reload of the open requests, in that order.
        assertEquals(
            listOf("PATCH /outfleeting-request/1/state", "GET /outfleeting-request/open"),
            server.requests.dropWhile { !it.startsWith("PATCH") }.filter { "outfleeting" in it }
        )
        // The accepted request changes the vehicle itself on the server, not only the list.
        assertEquals("outfleeted", serverObject("/vehicle/veh-0014").getString("state"))
    }

    @Test
    fun theListFollowsTheActiveWarehouseAndARejectedVehicleGoesBackToRepair() {
        val main = openFromDrawer(R.string.menu_outfleeting_requests)
        // Berlin Nord is the active warehouse at the start and shows only request 10014.
        waitUntil { requests(main).map { it.first() } == listOf("ID\n10014") }

        switchWarehouse(main, "Hamburg Hafen")
        // The list reloads for the new warehouse without reopening the screen.
        waitUntil { requests(main).map { it.first() } == listOf("ID\n20003") }
        val dialog = tapOnRequest(main, R.id.rejectButton)
        assertEquals("Do you want to reject this outfleeting request?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        answer(dialog, DialogInterface.BUTTON_POSITIVE)
        waitUntil { main.findViewById<TextView>(R.id.emptyTextView).isShown }
        // A rejected request sends its vehicle back to repair on the server.
        assertEquals("need_to_repair", serverObject("/vehicle/veh-0019").getString("state"))
    }

    private fun list(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Returns an empty list while the list is hidden, so polling waits can run before it loads or
     * after it empties.
     */
    private fun requests(main: MainActivity) =
        if (list(main).isShown) rows(list(main)).map { texts(it) } else emptyList()

    /** Taps the button on the only request shown and returns the confirmation dialog. */
    private fun tapOnRequest(main: MainActivity, button: Int) = tapForDialog(rows(list(main)).single().findViewById(button))

    /**
     * Presses a button of a dialog from `tapOnRequest` and returns only once the dialog has
     * closed, so later checks see the state after the answer.
     */
    private fun answer(dialog: Dialog, button: Int) {
        tap((dialog as AlertDialog).getButton(button))
        waitUntil { !dialog.isShowing }
    }
}

/*
 * Tests the battery details screen end to end against the stub server. One path scans a battery
 * code from the identify screen, picks a damage, decommissions the battery, checks the report
 * request, and hands the result back to MainActivity, which shows a confirmation. The other tests
 * open the screen directly with a battery id. They check that decommissioning stays disabled until
 * a damage is picked, or for "Other" until a non-blank description is entered. They also check
 * that a battery whose damage list leaves nothing to report closes with RESULT_ERROR. Every step
 * waits through waitUntil, because the screen loads its data through the network and background
 * threads.
 */
package app.tier.shelter2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import app.tier.shelter2.ui.batterydetails.BatteryDetailsActivity
import app.tier.shelter2.ui.identify.IdentifyViewModel
import app.tier.shelter2.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

class BatteryTest : AppTest() {
    /**
     * Signs in as a mechanic account and opens the screen straight from an intent carrying the
     * batteryId extra, skipping the scan.
     */
    private fun openBattery(batteryId: String): BatteryDetailsActivity {
        signIn("mike.mechanic@example.com")
        return launch(BatteryDetailsActivity::class.java, Intent().putExtra("batteryId", batteryId))
    }

    /** Taps the damage row with this name once the list has loaded. */
    private fun BatteryDetailsActivity.pick(damage: String) {
        val rows = findViewById<ViewGroup>(R.id.decommissionReasonContainer)
        // The damage list loads asynchronously, so the wait comes before the search; the first row
        // whose texts contain the name is the one tapped.
        waitUntil { texts(rows).contains(damage) }
        rows.children.first { texts(it).contains(damage) }.performClick()
    }

    @Test
    fun decommissionsAScannedBattery() {
        signIn("mike.mechanic@example.com")
        val main = launch(MainActivity::class.java)
        // The identify scope exists only once MainActivity's identify screen has created it, and
        // getScope throws when no scope has that id.
        waitUntil { GlobalContext.get().getScopeOrNull("IdentifyMainFragment") != null }
        // The scanned text goes straight into the identify view model's input rather than through
        // the camera, and the app then starts BatteryDetailsActivity, which follow picks up.
        GlobalContext.get().getScope("IdentifyMainFragment").get<IdentifyViewModel>()
            .input.qrScanResult.accept("BAT-SH36-20210412-10.4Ah-36V-0001")
        val battery = follow(BatteryDetailsActivity::class.java)
        val decommission = battery.findViewById<View>(R.id.decommissionButton)
        battery.pick("Cracked casing")
        // The message argument prints every visible text when the check fails.
        assertTrue(texts(battery).toString(), texts(battery).containsAll(listOf("Swollen", "Water damage", "Other")))
        waitUntil { decommission.isEnabled }
        decommission.performClick()
        waitUntil { battery.isFinishing }

        assertEquals(BatteryDetailsActivity.RESULT_SUCCESS, shadowOf(battery).resultCode)
        assertTrue(server.requests.contains("POST /battery/BAT-SH36-20210412-10.4Ah-36V-0001/report"))
        // Hands the battery screen's result to MainActivity the way Android would on return, which
        // is what produces the confirmation text checked next.
        shadowOf(main).receiveResult(battery.intent, shadowOf(battery).resultCode, shadowOf(battery).resultIntent)
        waitUntil { texts(main).contains("Battery decommissioned") }
    }

    @Test
    fun otherNeedsADescription() {
        val battery = openBattery("BAT-GG2-20200101-28.8Ah-50.4V-0001")
        val decommission = battery.findViewById<View>(R.id.decommissionButton)
        waitUntil { texts(battery).contains("Other") }
        // Checked only after the list has loaded, so the button is disabled because nothing is
        // picked and not because nothing has loaded.
        assertFalse("nothing picked", decommission.isEnabled)
        battery.pick("Other")
        waitUntil { battery.findViewById<View>(R.id.otherReasonContainer).isShown }
        assertFalse("no description", decommission.isEnabled)
        val description = battery.findViewById<EditText>(R.id.otherReasonEditText)
        description.setText("   ")
        // A condition that is always true still idles the main looper once, which lets the text
        // change reach the button state before the assertion.
        waitUntil { true }
        assertFalse("blank description", decommission.isEnabled)
        description.setText("Dented by a forklift")
        waitUntil { decommission.isEnabled }
        decommission.performClick()
        // The server refuses "Other" without otherDamage.
        waitUntil { battery.isFinishing }
        assertEquals(BatteryDetailsActivity.RESULT_SUCCESS, shadowOf(battery).resultCode)
    }

    @Test
    fun aBatteryWithoutDamagesToReportEndsWithAnError() {
        val battery = openBattery("BAT-SH36-20210412-10.4Ah-36V-9999")
        // Nothing is tapped: the screen finishes on its own after loading the damage list, which
        // is checked through the recorded request.
        waitUntil { battery.isFinishing }
        assertEquals(BatteryDetailsActivity.RESULT_ERROR, shadowOf(battery).resultCode)
        assertTrue(server.requests.contains("GET /battery/damage?batteryId=BAT-SH36-20210412-10.4Ah-36V-9999"))
    }
}

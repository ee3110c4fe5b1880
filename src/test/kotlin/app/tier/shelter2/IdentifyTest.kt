/*
 * Exercises vehicle and battery identification: a mechanic types or scans a code, the app looks it
 * up on the stub server, then opens a details screen or shows why it cannot. The job tests start
 * with openIdentify, which grants permissions, sets a last known location and signs in. It then
 * follows SplashActivity to MainActivity and keeps that activity's controller in screen, so later
 * tests can pause and resume it. The rule tests take IdentifyUseCase and VehicleHistoryDataSource
 * from Koin's GlobalContext and call them directly. The helpers type, scan, nextActivity and get
 * feed input, read the next started Intent and read server state.
 */
package app.tier.shelter2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.datasource.VehicleHistoryDataSource
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.batterydetails.BatteryDetailsActivity
import app.tier.shelter2.ui.identify.IdentifiedObject
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.splash.SplashActivity
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsActivity
import app.tier.shelter2.usecase.IdentifyUseCase
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit

class IdentifyTest : AppTest() {

    /**
     * Read on each access, so it always returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by openIdentify; recentCodesShowNewestFirstAndIdentifyAgain pauses and resumes
     * through it, so it must come after openIdentify.
     */
    private lateinit var screen: ActivityController<MainActivity>

    // ------------------------------------------------------------------ jobs

    @Test
    fun typedCodeOpensTheVehicle() {
        val main = openIdentify()
        type(main, "10001")
        val started = nextActivity()
        assertEquals(VehicleDetailsActivity::class.java.name, started.component?.className)
        assertEquals("veh-0001", started.getParcelableExtra<Vehicle>("vehicle")?.vehicleId)
        assertTrue(started.getBooleanExtra("allowVehicleInteractions", false))
        assertTrue(server.requests.contains("GET /vehicle?vehicleCode=10001"))
    }

    @Test
    fun typedCodeShowsWhyAVehicleCannotBeIdentified() {
        // With GET /vehicle set to fail with a 502 and an HTML body, the code 10001 ends in "Not
        // specified". Each later code then meets its own reason.
        fail("GET /vehicle", status = 502, body = "<html>Bad gateway</html>")
        val main = openIdentify()
        // "1234" is one of the lengths the use case rejects (see codeLengthDecidesTheQuery), so
        // the field error appears at once.
        type(main, "1234")
        assertEquals("Invalid code", main.findViewById<EditText>(R.id.inputEditText).error?.toString())
        type(main, "10001")
        // Each message gets its five seconds before the next code is typed, so the next check sees
        // a fresh message.
        waitForMessage(main, "Not specified")
        type(main, "99999")
        waitForMessage(main, "Vehicle not found")
        type(main, "10009")
        waitForMessage(main, "Vehicle is active")
        type(main, "10010")
        waitForMessage(main, "Unknown model")
        type(main, "10013")
        // The code 10013 reports its failure in a dialog, not in the inline message the other
        // codes use.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("IoT error"))
        // Drains every started intent and checks that none targets a component, meaning no details
        // screen opened for any failing code.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component != null })
    }

    @Test
    fun scannedQrOpensTheVehicleOrTheBattery() {
        val main = openIdentify(Manifest.permission.CAMERA)
        // A QR text in the URL form with the SC prefix gives the vehicle code that follows the
        // prefix. The vehicle then opens with interactions allowed.
        scan(main, "https://qr.example.com/SC10001")
        val vehicle = nextActivity()
        assertEquals(VehicleDetailsActivity::class.java.name, vehicle.component?.className)
        assertEquals(10001, vehicle.getParcelableExtra<Vehicle>("vehicle")?.vehicleCode)
        assertTrue(vehicle.getBooleanExtra("allowVehicleInteractions", false))

        // A text of the BAT- form opens BatteryDetailsActivity, which receives the whole text
        // unchanged as batteryId.
        scan(main, "BAT-SH36-20210412-10.4Ah-36V-0001")
        val battery = nextActivity()
        assertEquals(BatteryDetailsActivity::class.java.name, battery.component?.className)
        assertEquals("BAT-SH36-20210412-10.4Ah-36V-0001", battery.getStringExtra("batteryId"))

        scan(main, "hello")
        waitUntil { "Unknown QR code" in texts(main) }
    }

    @Test
    fun withoutCameraPermissionTheScanTabOffersTheSettings() {
        val main = openIdentify()
        // Without CAMERA granted, opening Identify asks for exactly that permission. The test then
        // answers the request itself with a denial.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { main.findViewById<View>(R.id.permissionDeniedTextView).isShown }
        main.findViewById<View>(R.id.permissionDeniedTextView).performClick()
        val settings = nextActivity()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent opens the app details page for the app's own package.
        assertEquals("package:app.tier.shelter2", settings.dataString)
    }

    @Test
    fun torchToggles() {
        val main = openIdentify(Manifest.permission.CAMERA)
        val flash = main.findViewById<TextView>(R.id.flashButton)
        waitUntil { flash.isShown }
        // Each click flips the label between "Flash off" and "Flash on"; two clicks bring it back
        // to the start.
        flash.performClick()
        assertEquals("Flash off", flash.text.toString())
        flash.performClick()
        assertEquals("Flash on", flash.text.toString())
    }

    @Test
    fun recentCodesShowNewestFirstAndIdentifyAgain() {
        val main = openIdentify()
        for (code in listOf("10001", "20001")) {
            type(main, code)
            nextActivity()
            // Pausing and resuming brings Identify back to the foreground after each details
            // screen opens, just as returning from it would.
            screen.pause().resume()
        }
        val history = main.findViewById<RecyclerView>(R.id.historyRecyclerView)
        // The code typed last comes first. Child 1 is therefore 10001, and tapping it identifies
        // that vehicle again.
        waitUntil { texts(history) == listOf("20001", "10001") }
        history.getChildAt(1).performClick()
        assertEquals(10001, nextActivity().getParcelableExtra<Vehicle>("vehicle")?.vehicleCode)
    }

    @Test
    fun unregisteredVehicleIsRegistered() {
        val main = openIdentify()
        type(main, "10011")
        // For 10011 the state is changed to registered straight away through PATCH .../state.
        assertEquals(Vehicle.InternalState.REGISTERED, nextActivity().getParcelableExtra<Vehicle>("vehicle")?.state)
        assertTrue(server.requests.contains("PATCH /vehicle/veh-0011/state"))

        type(main, "10012")
        // For 10012 a dialog appears first, and no state PATCH is sent until its positive button
        // is tapped.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(server.requests.contains("PATCH /vehicle/veh-0012/state"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Vehicle.InternalState.REGISTERED, nextActivity().getParcelableExtra<Vehicle>("vehicle")?.state)
        // Reads the stored vehicle back from the server, to show that the registered state has
        // persisted.
        assertTrue(get("/vehicle/veh-0012").contains("\"state\":\"registered\""))
    }

    @Test
    fun autoUnlockTogglesOnBothTabs() {
        val main = openIdentify(Manifest.permission.CAMERA)
        // The preference file and key that both auto unlock buttons write to.
        val prefs = app.getSharedPreferences("tier.app.shelter", Context.MODE_PRIVATE)
        val scanButton = page(main, 0).findViewById<TextView>(R.id.autoUnlockButton)
        waitUntil { scanButton.isShown }
        scanButton.performClick()
        waitUntil { scanButton.text.toString() == "Auto unlock off" }
        // Once the preference is true, the button's label reads "Auto unlock off".
        assertTrue(prefs.getBoolean("user_preferences_auto_unlock", false))

        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val typeButton = page(main, 1).findViewById<TextView>(R.id.autoUnlockButton)
        // The type page reads the same preference, so it already shows "Auto unlock off" before it
        // is tapped; its tap stores false.
        waitUntil { typeButton.text.toString() == "Auto unlock off" }
        typeButton.performClick()
        waitUntil { typeButton.text.toString() == "Auto unlock on" }
        assertFalse(prefs.getBoolean("user_preferences_auto_unlock", true))
    }

    @Test
    fun identifyingSendsTheLastKnownLocation() {
        val main = openIdentify()
        type(main, "10002")
        nextActivity()
        // The location PATCH may arrive after the details screen has started, hence the wait. The
        // stored location equals the coordinates that openIdentify set.
        waitUntil { server.requests.contains("PATCH /vehicle/veh-0002/location") }
        assertTrue(get("/vehicle/veh-0002").contains("\"location\":{\"lat\":52.52,\"lng\":13.405}"))
    }

    // ------------------------------------------------------------------ rules

    @Test
    fun codeLengthDecidesTheQuery() {
        // Sign-in is needed here because accepted codes reach the server.
        signIn(MECHANIC)
        val useCase = GlobalContext.get().get<IdentifyUseCase>()
        // Maps each input to its expected query, where null means rejected. For example, " 10001 "
        // is trimmed to a vehicleCode, "bts123" becomes the upper-case licensePlate BTS123,
        // "WES400B0" becomes a vin, and the 15- and 16-digit numbers become iotId. "1234",
        // "1234567", "123456789", "AB123" and the empty string are all rejected.
        val cases = mapOf(
            "10001" to "vehicleCode=10001", " 10001 " to "vehicleCode=10001", "100010" to "vehicleCode=100010",
            "bts123" to "licensePlate=BTS123", "WES400B0" to "vin=WES400B0", "WES400B0000010" to "vin=WES400B0000010",
            "WES400B0000010001" to "vin=WES400B0000010001", "861234050000001" to "iotId=861234050000001",
            "8612340500000010" to "iotId=8612340500000010",
            "1234" to null, "1234567" to null, "123456789" to null, "AB123" to null, "" to null,
        )
        for ((code, query) in cases) {
            val before = server.requests.size
            // test() subscribes a TestObserver. await with zero milliseconds returns true only
            // once the Single has ended, so waitUntil polls until it does.
            val result = useCase.getVehicle(code).test()
            waitUntil { result.await(0, TimeUnit.MILLISECONDS) }
            if (query == null) {
                assertTrue(code, result.errors().single() is IllegalArgumentException)
                // A rejected code fails with IllegalArgumentException and leaves the request count
                // unchanged, so no request was made.
                assertEquals(code, before, server.requests.size)
            } else {
                assertEquals(code, "GET /vehicle?$query", server.requests.last())
            }
        }
    }

    @Test
    fun qrKindsAreToldApart() {
        val useCase = GlobalContext.get().get<IdentifyUseCase>()
        // Only the SC URL form and the full BAT- form are recognised. A bare "SC10001", the S
        // prefix, a trailing extra character, a non-numeric date part and an empty string all map
        // to Unknown.
        assertEquals(IdentifiedObject.Vehicle("10001"), useCase.identifyObjectBy("https://qr.example.com/SC10001"))
        assertEquals(IdentifiedObject.Battery("BAT-GG2-20200101-28.8Ah-50.4V-0001"), useCase.identifyObjectBy("BAT-GG2-20200101-28.8Ah-50.4V-0001"))
        for (other in listOf("SC10001", "https://qr.example.com/S10001", "https://qr.example.com/SC10001x", "BAT-SH36-2021a-10.4Ah-36V-0001", ""))
            assertEquals(other, IdentifiedObject.Unknown, useCase.identifyObjectBy(other))
    }

    @Test
    fun onlyWorkshopStatesCanBeIdentified() {
        val useCase = GlobalContext.get().get<IdentifyUseCase>()
        // Every ExternalState value goes through isStateAllowed. Sorting both lists makes the
        // check depend only on which six names pass, not on their enum order.
        val allowed = Vehicle.ExternalState.values().filter { useCase.isStateAllowed(it) }.map { it.name }
        assertEquals(listOf("MAINTENANCE", "OUT_OF_ORDER", "DAMAGED", "TESTING", "INACTIVE", "GPS_ISSUE").sorted(), allowed.sorted())
    }

    @Test
    fun historyKeepsTheLastFiveNewestFirst() {
        val history = GlobalContext.get().get<VehicleHistoryDataSource>()
        assertEquals(emptyList<String>(), history.load())
        // Saving 1 to 6 and then 3 again moves 3 to the front and keeps five entries, so 1, the
        // oldest, drops out.
        listOf("1", "2", "3", "4", "5", "6", "3").forEach(history::save)
        assertEquals(listOf("3", "6", "5", "4", "2"), history.load())
    }

    // ------------------------------------------------------------------ helpers

    /** Signs the mechanic in with location granted and a known device location, and starts the app up to Identify. */
    private fun openIdentify(vararg permissions: String): MainActivity {
        // Fine location is always granted; each test adds more permissions, such as CAMERA for the
        // scan tab.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, *permissions)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis()
        }
        // Sets the network provider's last known location to the coordinates that
        // identifyingSendsTheLastKnownLocation expects to see stored.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
        signIn(MECHANIC)
        launch(SplashActivity::class.java)
        var main: Intent? = null
        // The splash screen starts MainActivity through an intent. The test captures that intent
        // and builds MainActivity from it with setup(), so the controller can later pause and
        // resume it.
        waitUntil { shadowOf(app).nextStartedActivity?.also { main = it }?.component?.className == MainActivity::class.java.name }
        screen = Robolectric.buildActivity(MainActivity::class.java, main).setup()
        return screen.get()
    }

    /** The view of a page of the Identify pager: 0 scan, 1 type. */
    private fun page(main: MainActivity, index: Int): View {
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // Both pages must exist before one is picked. They are told apart by whether they contain
        // inputEditText, not by their child order.
        waitUntil { pager.childCount == 2 }
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .first { (it.findViewById<View>(R.id.inputEditText) != null) == (index == 1) }
    }

    /** Waits until the message shows, then lets its time pass, so the next one shows on its own. */
    private fun waitForMessage(main: MainActivity, message: String) {
        waitUntil { message in texts(main) }
        // Advances the main looper's clock by five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    /** Opens the type tab, types the code and taps submit. */
    private fun type(main: MainActivity, code: String) {
        // Switches to the type page first, so that its views are shown before they are filled in.
        main.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val input = page(main, 1)
        input.findViewById<EditText>(R.id.inputEditText).setText(code)
        input.findViewById<View>(R.id.submitButton).performClick()
        // Runs the main-thread work queued by the submit click before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Delivers a scanned text as the scanner view does after decoding a preview frame: it takes the
     * result handler the app set, clears it and stops the preview, then hands the result over.
     */
    private fun scan(main: MainActivity, text: String) {
        // mResultHandler is a private field of ZXingScannerView, so reflection is used to read and
        // clear it.
        val handlerField = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        val container = main.findViewById<FrameLayout>(R.id.scannerContainer)
        // Each poll advances the looper by 200 ms, until the scanner view has been added and the
        // app has set its handler.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            container.childCount > 0 && handlerField.get(container.getChildAt(0)) != null
        }
        val view = container.getChildAt(0) as ZXingScannerView
        val handler = handlerField.get(view) as ZXingScannerView.ResultHandler
        handlerField.set(view, null)
        view.stopCameraPreview()
        // The result carries no raw bytes and no result points, just the text and the QR format.
        handler.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
    }

    /** The next activity the app starts. */
    private fun nextActivity(): Intent {
        var started: Intent? = null
        // Skips intents whose only purpose is a permission request, and returns the first one that
        // has a component or another action, such as the settings intent.
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it }?.let { it.component != null || it.action != null && it.action != "android.content.pm.action.REQUEST_PERMISSIONS" } == true }
        return started!!
    }

    /** A GET on the stub server as the mechanic, for its state. */
    private fun get(path: String): String {
        val connection = URL(server.url + path).openConnection() as HttpURLConnection
        // Sends the mechanic's identity in the X-Auth-Token header, in the form id-token: followed
        // by the account.
        connection.setRequestProperty("X-Auth-Token", "id-token:$MECHANIC")
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    private companion object {
        const val MECHANIC = "mike.mechanic@example.com"
    }
}

/*
 * Robolectric tests of the vehicle details screen. They cover its Info, Analysis and History tabs,
 * the IoT lock, action and firmware buttons, the hardware and front fork id flows, deploy, repair,
 * maintenance and work orders, and the read-only mode. They also check the use-case rules that
 * decide which actions show. Each test signs in through the @Before method and opens a vehicle by
 * code with openVehicle or openLoaded. It acts through click and observes on-screen texts, the
 * server request log, and the vehicle as the server holds it through vehicle(code). Only one
 * details activity is alive at a time, because each open tears down the one before.
 */
package app.tier.shelter2

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.datasource.UserPreferencesDataSource
import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.component.IotErrorItem
import app.tier.shelter2.ui.repair.RepairActivity
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsActivity
import app.tier.shelter2.ui.vehicledetails.VehicleDetailsInfoFragment
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkId
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportActivity
import app.tier.shelter2.ui.vehicledetails.hardwareid.HardwareIdValidity
import app.tier.shelter2.ui.vehicledetails.maintenance.history.MaintenanceHistoryActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.workorder.WorkOrderActivity
import app.tier.shelter2.usecase.FrontForkIdUseCase
import app.tier.shelter2.usecase.HardwareIdUseCase
import app.tier.shelter2.usecase.VehicleDeployUseCase
import app.tier.shelter2.usecase.VehicleDetailsUseCase
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class VehicleDetailsTest : AppTest() {
    /**
     * Controller of the details screen opened last, kept so the next open can end it. It is null
     * before the first open.
     */
    private var opened: ActivityController<VehicleDetailsActivity>? = null

    @Before
    fun signInTheMechanic() = signIn(MIKE)

    /**
     * Opens the vehicle as Identify (or My Fleet, read-only) does. The screen opened before is left first, as
     * the user leaves it: the details screens share one view model scope while they live.
     */
    private fun openVehicle(code: Int, allowVehicleInteractions: Boolean = true): VehicleDetailsActivity {
        // The vehicle is read as it stands at this moment, so the intent carries any state an
        // earlier step changed.
        val fetched = vehicle(code)
        // Pause, stop and destroy follow the real lifecycle order. On the first open the safe
        // calls make this line do nothing.
        opened?.pause()?.stop()?.destroy()
        opened = Robolectric.buildActivity(
            VehicleDetailsActivity::class.java,
            Intent().putExtra("vehicle", fetched).putExtra("allowVehicleInteractions", allowVehicleInteractions)
        ).setup()
        return opened!!.get()
    }

    /** Opens the vehicle and waits until the Info tab shows it as reloaded from the server. */
    private fun openLoaded(code: Int, allowVehicleInteractions: Boolean = true): VehicleDetailsActivity {
        val details = openVehicle(code, allowVehicleInteractions)
        // The id is read back from the intent's parcelable. The Info tab joins label and value
        // with a newline, e.g. "ID\nveh-0001" for code 10001.
        val vehicleId = details.intent.getParcelableExtra<Vehicle>("vehicle")!!.vehicleId
        waitUntil { texts(details).contains("ID\n$vehicleId") }
        return details
    }

    private fun VehicleDetailsActivity.view(id: Int): View = findViewById(id)

    private fun VehicleDetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Walks from the nav host to its single child fragment and then to the one
     * VehicleDetailsInfoFragment among that child's fragments. single() fails if the count is not
     * exactly one.
     */
    private fun VehicleDetailsActivity.infoFragment(): VehicleDetailsInfoFragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.single()
            .childFragmentManager.fragments.filterIsInstance<VehicleDetailsInfoFragment>().single()

    /**
     * The tests use index 1 for Analysis and 2 for History.
     */
    private fun VehicleDetailsActivity.selectTab(index: Int) = findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.select()

    /**
     * performClick also works on hidden views, so the isShown check makes a click on a hidden
     * button fail instead of passing silently.
     */
    private fun click(view: View) {
        assertTrue("$view is not shown", view.isShown)
        view.performClick()
    }

    /**
     * Polls the request log for an exact entry such as "POST /vehicle/veh-0001/iot/honk".
     */
    private fun waitForRequest(request: String) = waitUntil { request in server.requests }

    private fun nextStarted(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent from the queue, so it is captured inside the
        // lambda on the poll that finds it.
        waitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** Waits for the next activity started for a result (plain starts are listed too, with request code -1). */
    private fun startedForResult(activity: Activity): ShadowActivity.IntentForResult {
        var started: ShadowActivity.IntentForResult? = null
        // Every entry read from the queue is consumed, so plain starts queued before the result
        // start are skipped and dropped.
        waitUntil { shadowOf(activity).nextStartedActivityForResult?.also { started = it }?.let { it.requestCode >= 0 } == true }
        return started!!
    }

    private fun hardwareIdDialog(details: VehicleDetailsActivity): View {
        var dialog: DialogFragment? = null
        waitUntil {
            // The dialog fragment is added asynchronously to the Info fragment's child manager, so
            // it is looked up by tag on each poll until its view is shown.
            dialog = details.infoFragment().childFragmentManager.findFragmentByTag("hardware_id_update_dialog_fragment") as DialogFragment?
            dialog?.view?.isShown == true
        }
        return dialog!!.requireView()
    }

    /** Starts the front fork id report the details screen asked for, as Android would. */
    private fun followFrontForkIdReport(details: VehicleDetailsActivity): Pair<Intent, FrontForkIdReportActivity> {
        // The intent is returned with the activity so a test can hand the report's result back to
        // the details screen with receiveResult.
        val started = startedForResult(details).intent
        assertEquals(FrontForkIdReportActivity::class.java.name, started.component?.className)
        return started to launch(FrontForkIdReportActivity::class.java, started)
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun showsTheVehicleWithItsTabsAndActions() {
        signIn("mike.mechanic@example.com")
        val details = openVehicle(10001)
        // any/contains is used because the code can be part of a longer text.
        waitUntil { texts(details).any { it.contains("10001") } }
        val repair = details.findViewById<View>(R.id.repairButton)
        waitUntil { repair.isShown }
        assertTrue(texts(details).toString(), texts(details).containsAll(listOf("Info", "Analysis", "History")))
    }

    @Test
    fun showsTheVehicleOnTheInfoTab() {
        val details = openLoaded(10001)
        // The distance card depends on the separate stats request checked below, so the test waits
        // for it before reading texts.
        waitUntil { details.view(R.id.vehicleDistanceCardView).isShown }
        val texts = texts(details)
        assertTrue(
            texts.toString(), texts.containsAll(
                listOf(
                    "Registered", "External state: maintenance", "Model\nES400B", "Battery\n78%", "IoT model\nOkai",
                    "Last location\n34 m", "Code\n10001", "ID\nveh-0001", "VIN\nWES400B0000010001",
                    "IoT ID\n861234050000001", "Front fork ID\nCT123456", "IoT warnings", "W12", "Battery temperature high"
                )
            )
        )
        // This vehicle has warnings but no errors, so the errors heading must be absent.
        assertFalse(texts.contains("IoT errors"))
        // Index 0 of compoundDrawables is the left drawable, and createdFromResId tells which icon
        // resource it came from.
        assertEquals(R.drawable.ic_scooter_24dp, shadowOf(details.findViewById<TextView>(R.id.modelTextView).compoundDrawables[0]).createdFromResId)
        // The plate equals the code here, so it is not repeated.
        assertFalse(details.view(R.id.licensePlateTextView).isShown)
        assertTrue(server.requests.contains("GET /vehicle/veh-0001/stats"))
    }

    @Test
    fun locksAndUnlocks() {
        val details = openLoaded(10001)
        waitUntil { details.view(R.id.deployButton).isShown }
        // Auto-unlock is off by default: opening sent nothing.
        assertFalse(server.requests.any { it.contains("/iot/") })
        val button = details.findViewById<TextView>(R.id.lockUnlockButton)
        assertEquals("Unlock", button.text.toString())
        click(button)
        // The label flips only after the server has answered, and vehicle(10001) then confirms the
        // server-side state.
        waitUntil { button.text.toString() == "Lock" }
        assertTrue(vehicle(10001).unlocked)
        click(button)
        waitUntil { button.text.toString() == "Unlock" }
        assertFalse(vehicle(10001).unlocked)
        // The filter keeps only IoT calls, so this proves exactly one unlock followed by one lock.
        assertEquals(listOf("POST /vehicle/veh-0001/iot/unlock", "POST /vehicle/veh-0001/iot/lock"), server.requests.filter { it.contains("/iot/") })
    }

    @Test
    fun unlocksOnOpeningWhenAutoUnlockIsOnAndTheVehicleIsLocked() {
        // The preference is set in Koin's global container before opening, because the screen
        // reads it when it opens.
        GlobalContext.get().get<UserPreferencesDataSource>().autoUnlock = true
        openLoaded(10001)
        // The reload on opening may answer after the unlock; the server has the vehicle unlocked.
        waitForRequest("POST /vehicle/veh-0001/iot/unlock")
        assertTrue(vehicle(10001).unlocked)

        // Already unlocked: opening it again sends no second unlock.
        openLoaded(10001)
        // The count stays at one after the second opening.
        assertEquals(1, server.requests.count { it == "POST /vehicle/veh-0001/iot/unlock" })
    }

    @Test
    fun eachIotActionButtonShowsForItsModelsAndSendsItsCall() {
        // Maps the visible button ids to their resource entry names, so a mismatch shows readable
        // names.
        fun shown(details: VehicleDetailsActivity) =
            listOf(R.id.flashButton, R.id.footpadButton, R.id.batteryEjectButton, R.id.trunkButton, R.id.helmetButton, R.id.iotFirmwareUpdateButton)
                .filter { details.view(it).isShown }.map { details.resources.getResourceEntryName(it) }

        val scooter = openLoaded(10001)
        // 10001 is an ES400B, which the rules below give a swappable battery. Battery eject and
        // footpad both send mechUnlock.
        assertEquals(listOf("flashButton", "batteryEjectButton", "iotFirmwareUpdateButton"), shown(scooter))
        click(scooter.view(R.id.flashButton))
        waitForRequest("POST /vehicle/veh-0001/iot/honk")
        click(scooter.view(R.id.batteryEjectButton))
        waitForRequest("POST /vehicle/veh-0001/iot/mechUnlock")

        val footpadScooter = openLoaded(10003)
        assertEquals(listOf("flashButton", "footpadButton", "iotFirmwareUpdateButton"), shown(footpadScooter))
        click(footpadScooter.view(R.id.footpadButton))
        waitForRequest("POST /vehicle/veh-0003/iot/mechUnlock")

        // Moped 20001 has the id veh-0006, and the IoT paths use the id, not the code.
        val moped = openLoaded(20001)
        assertEquals(listOf("flashButton", "trunkButton", "helmetButton"), shown(moped))
        click(moped.view(R.id.trunkButton))
        waitForRequest("POST /vehicle/veh-0006/iot/mechUnlock")
        click(moped.view(R.id.helmetButton))
        waitForRequest("POST /vehicle/veh-0006/iot/helmetUnlock")
    }

    @Test
    fun updatesTheIotFirmwareAfterConfirmation() {
        val details = openLoaded(10001)
        click(details.view(R.id.iotFirmwareUpdateButton))
        // Cancelling first proves that the negative button sends nothing, so exactly one firmware
        // PUT is expected after the confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        click(details.view(R.id.iotFirmwareUpdateButton))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { texts(details).contains("IoT firmware update started") }
        assertEquals(1, server.requests.count { it == "PUT /vehicle/veh-0001/firmware" })
    }

    @Test
    fun updatesTheIotHardwareIdInItsDialog() {
        val details = openLoaded(10003)
        // 10003 has no IoT id, so its hardware id warning card is shown.
        click(details.view(R.id.hardwareIdWarningCardView))
        var dialog = hardwareIdDialog(details)
        // This value already belongs to 10001, so the server rejects it and the vehicle keeps an
        // empty IoT id.
        dialog.findViewById<EditText>(R.id.hardwareIdEditText).setText("861234050000001")
        click(dialog.findViewById(R.id.updateButton))
        waitUntil { texts(details).contains("This hardware ID is already in use") }
        assertEquals("", vehicle(10003).iotId)

        click(details.view(R.id.hardwareIdWarningCardView))
        dialog = hardwareIdDialog(details)
        dialog.findViewById<EditText>(R.id.hardwareIdEditText).setText("861234050000003")
        click(dialog.findViewById(R.id.updateButton))
        waitUntil { texts(details).contains("IoT ID\n861234050000003") }
        assertTrue(texts(details).contains("Hardware ID updated"))
        // A successful update hides the warning card. Both attempts reached the server, hence the
        // count of two PATCH requests.
        assertFalse(details.view(R.id.hardwareIdWarningCardView).isShown)
        assertEquals(2, server.requests.count { it == "PATCH /vehicle/veh-0003/hardware" })
    }

    @Test
    fun reportsTheFrontForkIdByTypingThenReloads() {
        val details = openLoaded(10002)
        click(details.view(R.id.frontForkIdWarningCardView))
        val (request, report) = followFrontForkIdReport(details)
        // Moves the pager to page 1, where the typed input sits. The scanning test finds the
        // scanner without changing page.
        report.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitUntil { report.findViewById<View>(R.id.secondPartOfIdEditText)?.isShown == true }
        report.findViewById<AppCompatSpinner>(R.id.typeSpinner).setSelection(1)
        report.findViewById<EditText>(R.id.secondPartOfIdEditText).setText("123456")
        val update = report.findViewById<View>(R.id.updateButton)
        // The button is enabled only once the typed id passes validation.
        waitUntil { update.isEnabled }
        click(update)
        waitUntil { report.isFinishing }
        // This call uses the vehicle code in its path, not the vehicle id.
        assertTrue(server.requests.contains("PUT /vehicle/10002/frontForkId"))
        assertEquals(FrontForkIdReportActivity.RESULT_FRONT_FORK_ID_REPORT_SUCCESS, shadowOf(report).resultCode)

        // Robolectric does not deliver activity results by itself. receiveResult passes the
        // report's result code back to the details screen with the original request, which
        // triggers the reload.
        shadowOf(details).receiveResult(request, shadowOf(report).resultCode, null)
        waitUntil { texts(details).contains("Front fork ID\nCT123456") }
        assertTrue(texts(details).contains("Front fork ID updated"))
        assertFalse(details.view(R.id.frontForkIdWarningCardView).isShown)
    }

    @Test
    fun reportsTheFrontForkIdByScanning() {
        // Camera permission is granted in advance so the scanner view is created without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val details = openLoaded(10002)
        click(details.view(R.id.frontForkIdWarningCardView))
        val (_, report) = followFrontForkIdReport(details)
        val container = report.findViewById<ViewGroup>(R.id.scannerContainer)
        waitUntil { container.isShown && container.childCount > 0 }
        val scannerView = container.getChildAt(0) as ZXingScannerView
        // Reflection reads the scanner view's private result handler field, so the test can feed
        // it a decoded result as the camera would.
        val handler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
            .get(scannerView) as ZXingScannerView.ResultHandler
        // A QR result with no raw bytes and no result points, carrying only the text.
        handler.handleResult(Result("YIY246810", null, null, BarcodeFormat.QR_CODE))
        waitUntil { report.isFinishing }
        assertEquals(FrontForkIdReportActivity.RESULT_FRONT_FORK_ID_REPORT_SUCCESS, shadowOf(report).resultCode)
        // The server stores the scanned text unchanged as the front fork id.
        assertEquals("YIY246810", vehicle(10002).frontForkId)
    }

    @Test
    fun showsAnIotErrorCopiesAnIdentifierAndOpensTheLocation() {
        val details = openLoaded(10002)
        val errors = details.findViewById<ViewGroup>(R.id.iotErrorsContainer)
        // The first text of each error row is its code, listed in the order E03, E21.
        assertEquals(listOf("E03", "E21"), (0 until errors.childCount).map { texts(errors.getChildAt(it)).first() })
        click(errors.getChildAt(1) as IotErrorItem)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(
            listOf("IoT box error", "E21", "Motor controller fault", "Motor disabled", "Water ingress", "Replace controller"),
            texts(ShadowDialog.getLatestDialog().window!!.decorView).filter { it !in listOf("Protection mechanism", "Cause", "Solution", "OK") }
        )
        ShadowDialog.getLatestDialog().dismiss()

        // performLongClick returns true only when the long-click was handled, which here copies
        // the VIN and shows a toast.
        assertTrue(details.view(R.id.vinTextView).performLongClick())
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("WES400X0000010002", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied VIN", ShadowToast.getTextOfLatestToast())

        click(details.view(R.id.mapsImageView))
        val maps = nextStarted()
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // A geo URI centred at 0,0 whose query places a pin at the vehicle's coordinates, labelled
        // with its code in parentheses.
        assertEquals("geo:0,0?q=52.5447,13.3531(10002)", maps.dataString)
    }

    @Test
    fun showsTheAnalysis() {
        val details = openLoaded(10002)
        details.selectTab(1)
        waitUntil { details.view(R.id.usageStatisticCardView).isShown }
        val texts = texts(details)
        assertTrue(
            texts.toString(), texts.containsAll(
                listOf(
                    "Front fork bent after crash", "Rides since last sheltering\n530", "Short rides\n44 of 530",
                    "Last sheltering\n60 days ago", "Changed to DAMAGED by\nfleet-ops"
                )
            )
        )
        // Only prefixes are checked because the rest of these texts depends on the current time.
        assertTrue(texts.toString(), texts.any { it.startsWith("Damages reported by\nCustomer support - ") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Last GPS\n48 h ") })
        assertTrue(texts.toString(), texts.any { it.startsWith("Last GSM\n72 h ") })
    }

    @Test
    fun showsTheHistoryAndOpensAPastMaintenance() {
        val details = openLoaded(10001)
        details.selectTab(2)
        waitForRequest("GET /vehicle/veh-0001/history")
        val list = details.findViewById<RecyclerView>(R.id.historyRecyclerView)
        // Waits for the request first, then for all six rows to be bound.
        waitUntil { list.isShown && list.adapter!!.itemCount == 6 }
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled to row 4 before looking it up.
        list.scrollToPosition(4)
        waitUntil { list.findViewHolderForAdapterPosition(4) != null }
        val maintenance = list.findViewHolderForAdapterPosition(4)!!.itemView
        assertTrue(texts(maintenance).toString(), texts(maintenance).first().isNotBlank())
        click(maintenance)
        val started = nextStarted()
        assertEquals(MaintenanceHistoryActivity::class.java.name, started.component?.className)
        // The default of 0 makes a missing extra fail the check.
        assertEquals(1, started.getIntExtra("maintenanceId", 0))
    }

    @Test
    fun deploysAVehicleWhoseIssuesAreClosed() {
        val details = openLoaded(10001)
        val deploy = details.view(R.id.deployButton)
        waitUntil { deploy.isShown }
        assertTrue(deploy.isEnabled)
        click(deploy)
        // A successful deploy closes the screen and sets the server state to READY_TO_DEPLOY.
        waitUntil { details.isFinishing }
        assertEquals(Vehicle.InternalState.READY_TO_DEPLOY, vehicle(10001).state)
    }

    @Test
    fun opensRepairMaintenanceAndAWorkOrder() {
        val scooter = openLoaded(10001)
        waitUntil { scooter.view(R.id.workOrderContainer).isShown }
        // 10001 shows work orders and no maintenance banner, while the loop below covers vehicles
        // where only the banner shows.
        assertFalse(scooter.view(R.id.maintenanceBanner).isShown)
        click(scooter.view(R.id.repairButton))
        var started = nextStarted()
        assertEquals(RepairActivity::class.java.name, started.component?.className)
        assertEquals("veh-0001", started.getParcelableExtra<Vehicle>("vehicle")!!.vehicleId)

        val workOrders = scooter.findViewById<ViewGroup>(R.id.workOrderContainer)
        assertEquals(listOf("New QR sticker"), texts(workOrders).take(1))
        click(workOrders.getChildAt(0))
        started = nextStarted()
        assertEquals(WorkOrderActivity::class.java.name, started.component?.className)
        // The first row is work order 2, and the extras carry both the id and the code of the
        // vehicle.
        assertEquals(2, started.getIntExtra("workOrderId", 0))
        assertEquals("veh-0001", started.getStringExtra("vehicleId"))
        assertEquals(10001, started.getIntExtra("vehicleCode", 0))

        // A scooter and a moped each open their own maintenance screen, which is started for a
        // result.
        for ((code, activity) in listOf(10005 to ScooterMaintenanceActivity::class.java, 20001 to MopedMaintenanceActivity::class.java)) {
            val details = openLoaded(code)
            val banner = details.view(R.id.maintenanceBanner)
            waitUntil { banner.isShown }
            assertFalse(details.view(R.id.workOrderContainer).isShown)
            click(banner)
            val forResult = startedForResult(details)
            assertEquals(activity.name, forResult.intent.component?.className)
            assertEquals(code, forResult.intent.getParcelableExtra<Vehicle>("vehicle")!!.vehicleCode)
        }
    }

    @Test
    fun showsNoActionReadOnlyFromMyFleet() {
        val details = openLoaded(20001, allowVehicleInteractions = false)
        waitUntil { details.view(R.id.licensePlateTextView).isShown }
        // Here the plate differs from the code, so it is shown.
        assertEquals("Licence plate\nBTS123", details.text(R.id.licensePlateTextView))
        for (id in listOf(
            R.id.actionContainer, R.id.maintenanceBanner, R.id.workOrderContainer, R.id.primaryIotActionContainer,
            R.id.secondaryIotActionContainer, R.id.iotFirmwareUpdateButton
        )) assertFalse(details.resources.getResourceEntryName(id), details.view(id).isShown)
        // The content description marks the IoT id as not editable in this mode.
        assertEquals(VehicleDetailsInfoFragment.HARDWARE_ID_WITHOUT_EDIT_ICON, details.view(R.id.iotIdTextView).contentDescription)

        val scooter = openLoaded(10002, allowVehicleInteractions = false)
        // 10002 shows the front fork warning when interactions are allowed, but in read-only mode
        // it is hidden.
        assertFalse(scooter.view(R.id.frontForkIdWarningCardView).isShown)
        assertFalse(scooter.view(R.id.actionContainer).isShown)
    }

    // ------------------------------------------------------------------ rules

    @Test
    fun actionsShowForTheirModelsAndTypes() {
        val useCase = GlobalContext.get().get<VehicleDetailsUseCase>()
        val models = Vehicle.Model.values()
        // Enum values are filtered through the use-case predicates. Sets are compared where order
        // does not matter, lists where it does.
        assertEquals(setOf(Vehicle.Model.ES400, Vehicle.Model.ES400A_HIVE), models.filter(useCase::hasUnlockableFootpad).toSet())
        assertEquals(
            setOf(Vehicle.Model.ES400B, Vehicle.Model.ES400C, Vehicle.Model.EB100, Vehicle.Model.EB100A, Vehicle.Model.NBA200),
            models.filter(useCase::hasSwappableBattery).toSet()
        )
        val types = Vehicle.Type.values()
        assertEquals(listOf(Vehicle.Type.EMOPED), types.filter(useCase::hasUnlockableTrunk))
        assertEquals(listOf(Vehicle.Type.ESCOOTER), types.filter(useCase::isIotBoxFirmwareUpdateAvailable))
        assertEquals(listOf(Vehicle.Type.ESCOOTER), types.filter(useCase::isHardwareIdUpdateAvailable))

        val moped = vehicle(20001)
        assertTrue(useCase.hasHelmetBox(moped))
        // Clearing helmetBox removes the helmet box, and moped 20003 has none on the server
        // either.
        assertFalse(useCase.hasHelmetBox(moped.copy(helmetBox = null)))
        assertFalse(useCase.hasHelmetBox(vehicle(20003)))

        // Repair is hidden for vehicles on their way out of the fleet.
        val outfleeting = openLoaded(10014)
        // The action container is waited for first, so the hidden repair button is not just a
        // screen that has not loaded yet.
        waitUntil { outfleeting.view(R.id.actionContainer).isShown }
        assertFalse(outfleeting.view(R.id.repairButton).isShown)
    }

    @Test
    fun deployRules() {
        val deploy = GlobalContext.get().get<VehicleDeployUseCase>()
        val healthy = vehicle(10001)
        assertTrue(deploy.isDeployAvailable(healthy))
        // Each copy breaks one condition of the healthy vehicle, and any one of them blocks
        // deploy.
        assertFalse(deploy.isDeployAvailable(healthy.copy(maintenance = MaintenanceState.REQUIRED)))
        assertFalse(deploy.isDeployAvailable(healthy.copy(maintenance = MaintenanceState.IN_PROGRESS)))
        assertFalse(deploy.isDeployAvailable(healthy.copy(workOrders = healthy.workOrders.map { it.copy(blockDeploy = true) })))
        // A blank front fork id blocks deploy, but a null one on an ES200D does not.
        assertFalse(deploy.isDeployAvailable(healthy.copy(frontForkId = " ")))
        assertTrue(deploy.isDeployAvailable(healthy.copy(frontForkId = null, model = Vehicle.Model.ES200D)))
        // An empty IoT id blocks deploy for this scooter but not for a GOGORO_V2 moped.
        assertFalse(deploy.isDeployAvailable(healthy.copy(iotId = "")))
        assertTrue(deploy.isDeployAvailable(healthy.copy(iotId = "", type = Vehicle.Type.EMOPED, model = Vehicle.Model.GOGORO_V2)))

        // On the screen: shown only when every issue is closed, enabled only when the rules hold.
        val openIssues = openLoaded(10002)
        waitUntil { openIssues.view(R.id.actionContainer).isShown }
        assertFalse(openIssues.view(R.id.deployButton).isShown)
        // 10017's deploy button is shown, so its issues are closed, but a rule fails, so the
        // button stays disabled.
        val blocked = openLoaded(10017)
        val button = blocked.view(R.id.deployButton)
        waitUntil { button.isShown }
        assertFalse(button.isEnabled)
    }

    @Test
    fun hardwareIdMustBe15DigitsAndNew() {
        val useCase = GlobalContext.get().get<HardwareIdUseCase>()
        // 15 digits are valid, while 14 or 16 digits give InvalidLength. A letter in a
        // 15-character value gives InvalidCharacters.
        assertEquals(HardwareIdValidity.Valid, useCase.getHardwareIdValidity("861234050000099"))
        assertEquals(HardwareIdValidity.InvalidLength, useCase.getHardwareIdValidity("86123405000009"))
        assertEquals(HardwareIdValidity.InvalidLength, useCase.getHardwareIdValidity("8612340500000990"))
        assertEquals(HardwareIdValidity.InvalidCharacters, useCase.getHardwareIdValidity("86123405000009A"))

        val details = openLoaded(10001)
        click(details.view(R.id.iotIdTextView))
        val dialog = hardwareIdDialog(details)
        val input = dialog.findViewById<EditText>(R.id.hardwareIdEditText)
        val update = dialog.findViewById<View>(R.id.updateButton)
        val error = dialog.findViewById<TextView>(R.id.hardwareIdErrorTextView)
        // The dialog opens filled with the vehicle's current id, and update stays disabled while
        // the id is unchanged.
        assertEquals("861234050000001", input.text.toString())
        waitUntil { !update.isEnabled }
        input.setText("86123405000009A")
        // Each invalid kind shows its own message and keeps update disabled, and a valid new id
        // hides the error.
        waitUntil { error.isShown && error.text.toString() == "Use only digits" }
        assertFalse(update.isEnabled)
        input.setText("86123405000009")
        waitUntil { error.text.toString() == "Invalid length" }
        assertFalse(update.isEnabled)
        input.setText("861234050000099")
        waitUntil { update.isEnabled && !error.isShown }
    }

    @Test
    fun frontForkIdFormats() {
        val useCase = GlobalContext.get().get<FrontForkIdUseCase>()
        // Each prefix expects a fixed digit count: CT and YIY take 6, QC-107121 takes 9. An
        // unknown prefix such as XX fails.
        assertTrue(useCase.isValidFrontForkId(FrontForkId("CT", "123456")))
        assertFalse(useCase.isValidFrontForkId(FrontForkId("CT", "12345")))
        assertTrue(useCase.isValidFrontForkId(FrontForkId("YIY", "123456")))
        assertFalse(useCase.isValidFrontForkId(FrontForkId("YIY", "1234567")))
        assertTrue(useCase.isValidFrontForkId(FrontForkId("QC-107121", "123456789")))
        assertFalse(useCase.isValidFrontForkId(FrontForkId("QC-107121", "1234567")))
        assertFalse(useCase.isValidFrontForkId(FrontForkId("XX", "123456")))
        // A misprinted 8-digit QC id is accepted and sent padded to 9 digits.
        assertTrue(useCase.isValidFrontForkId(FrontForkId("QC-107121", "12345678")))
        // Padding turns "12345678" into "012345678" after the prefix.
        assertEquals("QC-107121012345678", useCase.correctFrontForkId(FrontForkId("QC-107121", "12345678")).toString())
        // fromString splits a joined id into prefix and digits.
        assertEquals(FrontForkId("YIY", "654321"), FrontForkId.fromString("YIY654321"))
        // The string overload rejects the joined 8-digit QC form.
        assertFalse(useCase.isValidFrontForkId("QC-10712112345678"))

        // The typing tab starts from the current id; only a different valid id can be sent.
        val report = launch(FrontForkIdReportActivity::class.java, Intent().putExtra("vehicleCode", 10003).putExtra("frontForkId", "YIY654321"))
        report.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitUntil { report.findViewById<View>(R.id.secondPartOfIdEditText)?.isShown == true }
        val input = report.findViewById<EditText>(R.id.secondPartOfIdEditText)
        val update = report.findViewById<View>(R.id.updateButton)
        assertEquals("YIY", report.findViewById<AppCompatSpinner>(R.id.typeSpinner).selectedItem)
        assertEquals("654321", input.text.toString())
        // Disabled because the prefilled id equals the current one.
        assertFalse(update.isEnabled)
        input.setText("65432")
        // Five digits show the error text, while six digits that differ from the current id enable
        // update.
        waitUntil { report.findViewById<View>(R.id.secondPartOfIdErrorTextView).isShown }
        assertFalse(update.isEnabled)
        input.setText("654322")
        waitUntil { update.isEnabled }
    }

    companion object {
        /**
         * Account signed in before every test.
         */
        private const val MIKE = "mike.mechanic@example.com"
    }
}

/*
 * Drives the scooter and moped maintenance flows and the read-only past-maintenance summary
 * against the stub server, and tests the MaintenanceUseCase rules those flows rest on. Each flow
 * activity hosts a navigation graph. reach waits until a destination is current and its fragment
 * is resumed. rows waits until a step's check list is fully laid out. tap, measure and next act on
 * a row or the Next button, then wait for the list to come back after saving. Server state is read
 * and changed through Koin data sources with await, so a test can answer processes before opening
 * an activity and afterwards check what was saved.
 */
package app.tier.shelter2

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.datasource.MaintenanceApiDataSource
import app.tier.shelter2.datasource.VehicleApiDataSource
import app.tier.shelter2.model.MaintenanceItemType
import app.tier.shelter2.model.MaintenanceProcess
import app.tier.shelter2.model.MaintenanceProcessStatus
import app.tier.shelter2.model.MaintenanceProcessStatus.ADJUSTED
import app.tier.shelter2.model.MaintenanceProcessStatus.FAIL
import app.tier.shelter2.model.MaintenanceProcessStatus.NO_ISSUE
import app.tier.shelter2.model.MaintenanceProcessStatus.REPLACE
import app.tier.shelter2.model.MaintenanceState
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.repair.RepairActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.SummaryListFragment.ResolutionType
import app.tier.shelter2.ui.vehicledetails.maintenance.base.BaseMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.history.MaintenanceHistoryActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.moped.MopedMaintenanceActivity
import app.tier.shelter2.ui.vehicledetails.maintenance.scooter.ScooterMaintenanceActivity
import app.tier.shelter2.usecase.MaintenanceUseCase
import com.google.android.material.tabs.TabLayout
import io.reactivex.Single
import nl.dionsegijn.konfetti.KonfettiView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** A tall screen, so every check of a step is laid out at once. */
@Config(qualifiers = "w411dp-h2400dp")
class MaintenanceTest : AppTest() {

    /**
     * Subscribes once and polls until success or error; an error is rethrown on the test thread. A
     * successful Single never emits null, so result is set once the wait ends.
     */
    private fun <T : Any> await(single: Single<T>): T {
        var result: T? = null
        var error: Throwable? = null
        single.subscribe({ result = it }, { error = it })
        waitUntil { result != null || error != null }
        error?.let { throw it }
        return result!!
    }

    /**
     * Looked up on each access, through Koin's global context.
     */
    private val vehicles get() = GlobalContext.get().get<VehicleApiDataSource>()

    /** Answers processes on the server, as another device would. */
    private fun answer(processes: List<MaintenanceProcess>, status: MaintenanceProcessStatus) = processes.forEach {
        // Saves each process as a copy with the new status, waiting for every save before starting
        // the next.
        await(GlobalContext.get().get<MaintenanceApiDataSource>().updateMaintenanceProcess(it.copy(status = status)))
    }

    /**
     * Signs the mechanic in, then launches the activity with the Vehicle for that code as the
     * "vehicle" extra.
     */
    private fun <A : Activity> open(activity: Class<A>, code: Int): A {
        signIn("mike.mechanic@example.com")
        return launch(activity, Intent().putExtra("vehicle", vehicle(code)))
    }

    /** Waits until the activity's nav graph shows this destination, resumed, and returns its screen. */
    private fun Activity.reach(destination: Int): Fragment {
        // The nav host's first child fragment is the fragment of the current destination.
        val host = (this as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        var shown: Fragment? = null
        waitUntil {
            shown = host.childFragmentManager.fragments.firstOrNull()
            // Both conditions must hold, so the returned fragment belongs to this destination and
            // has its view ready.
            Navigation.findNavController(this, R.id.nav_host_fragment).currentDestination?.id == destination &&
                shown?.isResumed == true
        }
        return shown!!
    }

    /** The step's check rows, once the list is shown (it hides while a change is being saved). */
    private fun rows(step: Fragment): List<View> {
        val list = step.requireView().findViewById<RecyclerView>(R.id.checksRecyclerView)
        // Waits until the list is shown, has no pending layout, is not empty and has a child for
        // every item. The tall screen makes that last condition possible. Rows are then taken by
        // adapter position, so they follow data order.
        waitUntil { list.isShown && !list.isLayoutRequested && list.adapter!!.itemCount > 0 && list.childCount == list.adapter!!.itemCount }
        return (0 until list.childCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Taps a view on row i of the step's list, as a user can only once the list is back. */
    private fun tap(step: Fragment, i: Int, id: Int) {
        // Calling rows again after the click waits until the list is back from saving, so the next
        // action meets a settled list.
        rows(step)[i].findViewById<View>(id).performClick()
        rows(step)
    }

    /** Types a measured value into row i and confirms it with the keyboard's Done. */
    private fun measure(step: Fragment, i: Int, text: String) {
        rows(step)[i].findViewById<EditText>(R.id.measureEditText).apply {
            // Focus comes before the text, and Done confirms the value as the keyboard would.
            requestFocus()
            setText(text)
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        rows(step)
    }

    private fun nextButton(step: Fragment) = step.requireView().findViewById<View>(R.id.nextButton)

    /**
     * Next becomes enabled only once the step counts as complete, so this waits for that before
     * clicking.
     */
    private fun next(step: Fragment) = nextButton(step).also { waitUntil { it.isEnabled } }.performClick()

    /** Selects the summary's tab with this resolution type and returns its page once resumed. */
    private fun tab(summary: Fragment, type: ResolutionType): Fragment {
        // Tabs follow the ordinal order of ResolutionType. The page is then found by the
        // resolutionType in its arguments, because child fragment order is not tied to tab order.
        summary.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(type.ordinal)!!.select()
        var page: Fragment? = null
        waitUntil {
            page = summary.childFragmentManager.fragments.firstOrNull { it.arguments?.getParcelable<ResolutionType>("resolutionType") == type }
            page?.isResumed == true
        }
        return page!!
    }

    /** The texts of the items listed on a tab of the summary. */
    private fun items(summary: Fragment, type: ResolutionType) = texts(tab(summary, type).requireView().findViewById<View>(R.id.itemContainer))

    /**
     * Searches the view tree depth-first for the first TextView whose whole text equals the given
     * text.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Selects each tab in turn and maps its ResolutionType to all the texts on its page.
     */
    private fun summaryTexts(summary: Fragment) = ResolutionType.values().associateWith { texts(tab(summary, it).requireView()) }

    private fun statuses(processes: List<MaintenanceProcess>) = processes.map { it.status }

    /**
     * True while the confetti view has active particle systems.
     */
    private fun konfetti(activity: Activity) = activity.findViewById<KonfettiView>(R.id.konfettiView).getActiveSystems().isNotEmpty()

    @Test
    fun scooterCheckGoesFromWelcomeThroughEveryStepToDone() {
        val activity = open(ScooterMaintenanceActivity::class.java, 10005)
        var step = activity.reach(R.id.welcomeFragment)
        assertTrue(texts(step.requireView()).containsAll(listOf("Model\nES200D", "Traveled minutes\n600 min")))
        step.requireView().findViewById<View>(R.id.beginMaintenanceButton).performClick()

        step = activity.reach(R.id.functionalCheckFragment)
        // Beginning the check creates a maintenance on the server with a POST.
        assertTrue(server.requests.contains("POST /vehicle/veh-0005/maintenance"))
        assertEquals(5, rows(step).size)
        // Next stays disabled until each of the five functional rows has a status. The check
        // before each tap proves that four answers are not enough.
        repeat(5) {
            assertFalse(nextButton(step).isEnabled)
            tap(step, it, R.id.noIssueButton)
        }
        next(step)

        step = activity.reach(R.id.manualCheckFragment)
        assertEquals(3, rows(step).size)
        repeat(3) {
            assertFalse(nextButton(step).isEnabled)
            tap(step, it, R.id.checkBox)
        }
        next(step)

        step = activity.reach(R.id.testDriveFragment)
        next(step)

        step = activity.reach(R.id.summaryMainFragment)
        val done = step.requireView().findViewById<View>(R.id.doneButton)
        waitUntil { done.isShown && done.isEnabled }
        // The saved maintenance holds nine processes, five functional, three manual and one final,
        // all answered NO_ISSUE.
        val saved = await(vehicles.getVehicleMaintenance("veh-0005"))
        assertEquals(List(9) { NO_ISSUE }, statuses(saved.functional + saved.manual + saved.final))
        assertTrue(konfetti(activity))

        done.performClick()
        waitUntil { activity.isFinishing }
        // Done closes the maintenance on the server, finishes with RESULT_MAINTENANCE_COMPLETED,
        // and leaves the vehicle's maintenance at NOT_REQUIRED.
        assertEquals(BaseMaintenanceActivity.RESULT_MAINTENANCE_COMPLETED, shadowOf(activity).resultCode)
        assertTrue(server.requests.contains("PATCH /vehicle/veh-0005/maintenance/close"))
        assertEquals(MaintenanceState.NOT_REQUIRED, vehicle(10005).maintenance)
    }

    @Test
    fun mopedCheckGoesFromWelcomeThroughTheThreeManualStepsToTheSummary() {
        val activity = open(MopedMaintenanceActivity::class.java, 20001)
        var step = activity.reach(R.id.welcomeFragment)
        assertTrue(texts(step.requireView()).containsAll(listOf("Model\nGogoro G2", "Mileage\n7000 km")))
        step.requireView().findViewById<View>(R.id.beginMaintenanceButton).performClick()

        step = activity.reach(R.id.functionalCheckFragment)
        assertEquals(4, rows(step).size)
        tap(step, 0, R.id.failButton)
        tap(step, 1, R.id.replaceButton)
        tap(step, 2, R.id.noIssueButton)
        tap(step, 3, R.id.noIssueButton)
        next(step)

        step = activity.reach(R.id.manualCheck1Fragment)
        assertEquals(2, rows(step).size)
        repeat(2) { tap(step, it, R.id.checkBox) }
        next(step)

        step = activity.reach(R.id.manualCheck2Fragment)
        assertEquals(3, rows(step).size)
        measure(step, 0, "2.2")
        measure(step, 1, "2.9")
        measure(step, 2, "1.5")
        // Measured values alone leave Next disabled. Once rows 1 and 2 also get a status, it
        // enables.
        assertFalse(nextButton(step).isEnabled)
        tap(step, 1, R.id.replaceButton)
        tap(step, 2, R.id.failButton)
        next(step)

        step = activity.reach(R.id.manualCheck3Fragment)
        assertEquals(2, rows(step).size)
        tap(step, 0, R.id.noIssueButton)
        tap(step, 1, R.id.adjustButton)
        next(step)

        val summary = activity.reach(R.id.summaryMainFragment)
        waitUntil { items(summary, ResolutionType.FAILED).contains("Brakes") }
        // The FAILED tab lists the failed functional item, Brakes, and the failed measurement with
        // its name and value 1.5. Because a failure remains, Done stays disabled.
        assertEquals(listOf("Brakes", "Brake pad thickness", "1.5"), items(summary, ResolutionType.FAILED))
        assertFalse(summary.requireView().findViewById<View>(R.id.doneButton).isEnabled)

        val saved = await(vehicles.getVehicleMaintenance("veh-0006"))
        assertEquals(listOf(FAIL, REPLACE, NO_ISSUE, NO_ISSUE), statuses(saved.functional))
        // The manual list holds check 1 (two items), check 2 (three items) and check 3 (two
        // items), in that order. Only the three measured items carry values.
        assertEquals(listOf(NO_ISSUE, NO_ISSUE, NO_ISSUE, REPLACE, FAIL, NO_ISSUE, ADJUSTED), statuses(saved.manual))
        assertEquals(listOf(null, null, 2.2, 2.9, 1.5, null, null), saved.manual.map { it.value })
    }

    @Test
    fun aMaintenanceInProgressResumesAtItsFirstIncompleteStep() {
        val activity = open(ScooterMaintenanceActivity::class.java, 10016)
        val step = activity.reach(R.id.manualCheckFragment)
        // veh-0016 already has a maintenance in progress with only its first manual item answered.
        // Opening it resumes at the manual check, with a GET and no new POST.
        assertEquals(listOf(true, false, false), rows(step).map { it.findViewById<CheckBox>(R.id.checkBox).isChecked })
        assertFalse(nextButton(step).isEnabled)
        assertTrue(server.requests.contains("GET /vehicle/veh-0016/maintenance"))
        assertFalse(server.requests.any { it.startsWith("POST") })
    }

    @Test
    fun summaryChangesAStatusAddsToRepairAndIsDoneOnlyWithoutFailures() {
        signIn("mike.mechanic@example.com")
        val open = await(vehicles.getVehicleMaintenance("veh-0016"))
        // Answers the remaining manual and final processes as NO_ISSUE on the server, so the
        // activity opens directly at the summary. The items already answered, Lights failed and
        // Display replaced, stay as they were.
        answer(open.manual.filter { it.status == null } + open.final, NO_ISSUE)
        val activity = open(ScooterMaintenanceActivity::class.java, 10016)
        val summary = activity.reach(R.id.summaryMainFragment)
        val done = summary.requireView().findViewById<View>(R.id.doneButton)
        waitUntil { items(summary, ResolutionType.FAILED).contains("Lights") }
        assertEquals(listOf("Display"), items(summary, ResolutionType.REPLACED))
        assertFalse(done.isEnabled)
        assertFalse(konfetti(activity))

        // Add to repair starts RepairActivity with the same vehicle.
        tab(summary, ResolutionType.FAILED).requireView().findViewById<View>(R.id.addToRepairButton).performClick()
        val repair = run {
            val application = shadowOf(RuntimeEnvironment.getApplication())
            var started: Intent? = null
            waitUntil { application.nextStartedActivity?.also { started = it } != null }
            started!!
        }
        assertEquals(RepairActivity::class.java.name, repair.component?.className)
        assertEquals("veh-0016", repair.getParcelableExtra<Vehicle>("vehicle")?.vehicleId)

        val failed = tab(summary, ResolutionType.FAILED)
        // Tapping a failed item opens the status bottom sheet. Choosing repaired saves ADJUSTED
        // and moves Lights to the REPAIRED tab. With no failure left, Done enables.
        findText(failed.requireView(), "Lights")!!.performClick()
        var sheet: Fragment? = null
        waitUntil { failed.childFragmentManager.findFragmentByTag("maintenance_status_bottom_sheet_fragment")?.also { sheet = it }?.isResumed == true }
        sheet!!.requireView().findViewById<View>(R.id.repairedStatusItem).performClick()
        waitUntil { done.isEnabled }
        assertEquals(listOf("Lights"), items(summary, ResolutionType.REPAIRED))
        assertEquals(ADJUSTED, await(vehicles.getVehicleMaintenance("veh-0016")).functional.first { it.name == "Lights" }.status)

        done.performClick()
        waitUntil { activity.isFinishing }
        assertEquals(BaseMaintenanceActivity.RESULT_MAINTENANCE_COMPLETED, shadowOf(activity).resultCode)
        assertTrue(server.requests.contains("PATCH /vehicle/veh-0016/maintenance/close"))
    }

    @Test
    fun aFailedTestDriveSaveCanBeSentAgain() {
        signIn("mike.mechanic@example.com")
        val open = await(vehicles.getVehicleMaintenance("veh-0016"))
        answer(open.manual.filter { it.status == null }, NO_ISSUE)
        // Makes the PATCH of the single final process fail. The first Next meets that failure; the
        // second sends the save again and reaches the summary.
        fail("PATCH /maintenance/process/${open.final.single().id}")
        val activity = open(ScooterMaintenanceActivity::class.java, 10016)
        val step = activity.reach(R.id.testDriveFragment)
        next(step)
        next(step)
        activity.reach(R.id.summaryMainFragment)
    }

    @Test
    fun recreatedMaintenanceScreensKeepTheirSteps() {
        signIn("mike.mechanic@example.com")
        // All three screens are built through controllers, so that they can be recreated later.
        val history = Robolectric.buildActivity(MaintenanceHistoryActivity::class.java, Intent().putExtra("maintenanceId", 2)).setup()
        val checks = listOf(MopedMaintenanceActivity::class.java to 20001, ScooterMaintenanceActivity::class.java to 10005)
            .map { (activity, code) -> Robolectric.buildActivity(activity, Intent().putExtra("vehicle", vehicle(code))).setup() }
        history.get().reach(R.id.summaryMainFragment)
        checks.forEach { it.get().reach(R.id.welcomeFragment) }

        (checks + history).forEach { it.recreate() }
        // Time for a second navigation to arrive, were one made.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        for ((screen, destination) in checks.map { it.get() to R.id.welcomeFragment } + (history.get() to R.id.summaryMainFragment)) {
            screen.reach(destination)
            // After recreation, the destination must not be stacked on a copy of itself, so the
            // previous back stack entry must be a different destination.
            assertNotEquals(destination, Navigation.findNavController(screen, R.id.nav_host_fragment).previousBackStackEntry?.destination?.id)
        }
    }

    @Test
    fun quittingAsksFirstAndEndsWithCanceled() {
        val activity = open(ScooterMaintenanceActivity::class.java, 10005)
        activity.reach(R.id.welcomeFragment).requireView().findViewById<View>(R.id.beginMaintenanceButton).performClick()
        activity.reach(R.id.functionalCheckFragment).requireView().findViewById<View>(R.id.quitButton).performClick()
        // Quitting first asks for confirmation; confirming finishes the activity with
        // RESULT_MAINTENANCE_CANCELED.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Do you want to quit the maintenance?", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(BaseMaintenanceActivity.RESULT_MAINTENANCE_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun aPastMaintenanceOpensReadOnly() {
        signIn("mike.mechanic@example.com")
        val activity = launch(MaintenanceHistoryActivity::class.java, Intent().putExtra("maintenanceId", 2))
        val summary = activity.reach(R.id.summaryMainFragment)
        waitUntil { items(summary, ResolutionType.REPLACED).contains("Indicators") }
        // Each summary tab of maintenance 2 lists its texts in order. FAILED shows "No issues"
        // because nothing failed.
        assertEquals(
            mapOf(
                ResolutionType.FAILED to listOf("No issues"),
                ResolutionType.REPAIRED to listOf("Already repaired", "Belt tension"),
                ResolutionType.REPLACED to listOf("Already replaced", "Indicators", "Rear tire pressure", "2.9"),
            ),
            summaryTexts(summary)
        )
        assertTrue(server.requests.contains("GET /maintenance/2/history"))
        // Read-only means the action buttons are hidden, and tapping an item opens no status
        // sheet.
        assertFalse(summary.requireView().findViewById<View>(R.id.actionContainer).isShown)
        val replaced = tab(summary, ResolutionType.REPLACED)
        findText(replaced.requireView(), "Indicators")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(replaced.childFragmentManager.findFragmentByTag("maintenance_status_bottom_sheet_fragment"))
    }

    // ------------------------------------------------------------------ the rules the jobs rest on

    @Test
    fun eachStepIsCompleteOnlyWithItsOwnStatuses() {
        val useCase = GlobalContext.get().get<MaintenanceUseCase>()
        // Builds processes with the given statuses. The value defaults to 1.0, so only check 2's
        // rule about a value can make the value matter.
        fun items(vararg statuses: MaintenanceProcessStatus?, value: Double? = 1.0) =
            statuses.mapIndexed { i, s -> MaintenanceProcess(i, "item $i", null, null, MaintenanceItemType.FUNCTIONAL, s, value, null, null) }
        // A functional check is complete when every item is NO_ISSUE, REPLACE or FAIL. A null
        // status or ADJUSTED leaves it incomplete.
        assertTrue(useCase.isFunctionalCheckFinished(items(NO_ISSUE, REPLACE, FAIL)))
        assertFalse(useCase.isFunctionalCheckFinished(items(NO_ISSUE, null)))
        assertFalse(useCase.isFunctionalCheckFinished(items(ADJUSTED)))
        assertTrue(useCase.isManualCheck1Finished(items(NO_ISSUE, NO_ISSUE)))
        assertFalse(useCase.isManualCheck1Finished(items(NO_ISSUE, null)))
        assertTrue(useCase.isManualCheck2Finished(items(NO_ISSUE, REPLACE, FAIL)))
        assertFalse(useCase.isManualCheck2Finished(items(null)))
        // Manual check 2 also needs a measured value on each item, not just a status.
        assertFalse(useCase.isManualCheck2Finished(items(NO_ISSUE, value = null)))
        assertTrue(useCase.isManualCheck3Finished(items(NO_ISSUE, ADJUSTED)))
        // Manual check 3 accepts NO_ISSUE and ADJUSTED, but not REPLACE.
        assertFalse(useCase.isManualCheck3Finished(items(REPLACE)))
        assertFalse(useCase.isManualCheck3Finished(items(null)))
    }

    @Test
    fun measuredValuesAreCheckedAgainstMinAndMaxInclusive() {
        val useCase = GlobalContext.get().get<MaintenanceUseCase>()
        fun item(min: Double?, max: Double?) = MaintenanceProcess(1, "m", null, null, MaintenanceItemType.MANUAL_VALUE, null, null, min, max)
        // Both bounds are inclusive, so 1.8 and 2.2 pass while 1.79 and 2.21 fail. A null bound
        // leaves that side open, and with both null any value passes.
        assertEquals(listOf(false, true, true, true, false), listOf(1.79, 1.8, 2.0, 2.2, 2.21).map { useCase.validateMeasuredValue(item(1.8, 2.2), it) })
        assertEquals(listOf(false, true, true), listOf(1.9, 2.0, 99.0).map { useCase.validateMeasuredValue(item(2.0, null), it) })
        assertEquals(listOf(true, true, false), listOf(-5.0, 3.0, 3.1).map { useCase.validateMeasuredValue(item(null, 3.0), it) })
        assertTrue(useCase.validateMeasuredValue(item(null, null), 123.0))
    }

    @Test
    fun aResumedMopedSkipsEveryCompleteStep() {
        signIn("mike.mechanic@example.com")
        // Starts a fresh maintenance. Each loop launches the moped flow, expects it at the first
        // step not yet answered, then answers that step so the next launch skips it. Check 2 items
        // get the value 2.1 because that step needs values to count as complete.
        await(vehicles.createVehicleMaintenance("veh-0006"))
        val open = await(vehicles.getVehicleMaintenance("veh-0006"))
        val steps = listOf(
            R.id.functionalCheckFragment to open.functional,
            R.id.manualCheck1Fragment to open.manual.filter { it.type == MaintenanceItemType.MANUAL_CHECK },
            R.id.manualCheck2Fragment to open.manual.filter { it.type == MaintenanceItemType.MANUAL_VALUE }.map { it.copy(value = 2.1) },
            R.id.manualCheck3Fragment to open.manual.filter { it.type == MaintenanceItemType.MANUAL_SELECT },
            R.id.summaryMainFragment to emptyList(),
        )
        steps.forEach { (destination, items) ->
            launch(MopedMaintenanceActivity::class.java, Intent().putExtra("vehicle", vehicle(20001))).reach(destination)
            answer(items, NO_ISSUE)
        }
    }

    @Test
    fun aResumedScooterSkipsToTheTestDriveOrEndsWithErrorWhenTheMaintenanceIsGone() {
        signIn("mike.mechanic@example.com")
        val open = await(vehicles.getVehicleMaintenance("veh-0016"))
        answer(open.manual.filter { it.status == null }, NO_ISSUE)
        // The same Vehicle parcel is used again after the maintenance is closed on the server.
        // Opening it then finishes the activity with RESULT_MAINTENANCE_ERROR.
        val inProgress = vehicle(10016)
        launch(ScooterMaintenanceActivity::class.java, Intent().putExtra("vehicle", inProgress)).reach(R.id.testDriveFragment)

        await(vehicles.closeVehicleMaintenance("veh-0016"))
        val activity = launch(ScooterMaintenanceActivity::class.java, Intent().putExtra("vehicle", inProgress))
        waitUntil { activity.isFinishing }
        assertEquals(BaseMaintenanceActivity.RESULT_MAINTENANCE_ERROR, shadowOf(activity).resultCode)
    }
}

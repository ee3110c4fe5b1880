/*
 * Tests the repair screen for a vehicle on Robolectric, signed in as a mechanic before each test.
 * Each test opens `RepairActivity` with a vehicle from the test server. It drives the
 * current-issues list, the catalogue with its swipe-to-report symptom dialog, and the issue
 * details. It then checks the server's issues through the `IssueApiDataSource` from Koin. The
 * helpers find the two pages as child fragments of the single `IssueListMainFragment`. They read
 * rows by laying each list out tall enough to bind every row, and they idle the main looper after
 * clicks so posted work is done before the next check. Clicks, dialog answers and waits follow the
 * order a user would take.
 */
package app.tier.shelter2

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.view.children
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.tier.shelter2.datasource.IssueApiDataSource
import app.tier.shelter2.datasource.UserDataSource
import app.tier.shelter2.model.Issue
import app.tier.shelter2.model.Vehicle
import app.tier.shelter2.ui.component.SymptomItem
import app.tier.shelter2.ui.links.WebContentActivity
import app.tier.shelter2.ui.main.MainActivity
import app.tier.shelter2.ui.repair.RepairActivity
import app.tier.shelter2.ui.repair.issuedetails.IssueDetailFragment
import app.tier.shelter2.ui.repair.issuelist.CurrentIssuesListFragment
import app.tier.shelter2.ui.repair.issuelist.IssueListFragment
import app.tier.shelter2.ui.repair.issuelist.IssueListMainFragment
import app.tier.shelter2.ui.vehicledetails.frontforkid.FrontForkIdReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RepairTest : AppTest() {
    @Before
    fun signInMechanic() {
        // Runs before every test, so the auth headers checked in the links test carry this
        // account.
        signIn(MECHANIC)
    }

    // ------------------------------------------------------------------ jobs

    @Test
    fun browsesTheCurrentIssuesAndTheCatalogue() {
        val repair = openRepair(10002)
        // With open issues the pager starts on page 0, the current-issues list.
        assertEquals(0, repair.pager().currentItem)
        // The first two texts of each row are flattened into pairs such as category and
        // "subcategory: symptom".
        assertEquals(
            listOf("Brakes", "Front brake: Not working", "Frame", "Front fork: Deformed frame", "Electronics", "Battery: Not charging"),
            rows(repair.currentList()).map { it.take(2) }.flatten(),
        )

        val catalogue = repair.catalogue()
        expand(catalogue, "Brakes")
        // Front brake has an issue and Brake light (old) is archived.
        assertEquals(listOf("Brakes", "Rear brake", "Electronics", "Frame", "Wheels"), names(catalogue))

        // The query is typed in upper case but matches the tire subcategories, which are kept
        // together with their category heading.
        repair.available().requireView().findViewById<SearchView>(R.id.searchView).setQuery("TIRE", false)
        // The filtered list is polled because it does not update within the same call.
        waitUntil { names(catalogue) == listOf("Wheels", "Front tire", "Rear tire") }
    }

    @Test
    fun reportsANewIssue() {
        val repair = openRepair(10001)
        // No open issues: the pager opens on the catalogue.
        assertEquals(1, repair.pager().currentItem)
        val catalogue = repair.catalogue()
        expand(catalogue, "Brakes")

        // A left swipe on the subcategory row opens the symptom dialog for it.
        val dialog = swipe(repair, "Front brake")
        pickSymptom(dialog, "1. Not working")
        sparePart(dialog, "Brake lever").performClick()
        save(dialog)

        // The new issue is read back from the server, so the test checks what was saved, not only
        // what the screen shows.
        waitUntil { issues("veh-0001").any { it.issueStatus == Issue.Status.OPEN } }
        val issue = issues("veh-0001").single { it.issueStatus == Issue.Status.OPEN }
        // The picked symptom and spare part arrive as 1001 and 5002.
        assertEquals(1001, issue.vehicleSymptomId)
        assertEquals(listOf(5002), issue.vehicleSparePartIdList)
        waitUntil { rows(repair.currentList()).flatten().contains("Front brake: Not working") }
        // A subcategory with an open issue leaves the catalogue.
        assertFalse(names(catalogue).contains("Front brake"))
    }

    @Test
    fun marksAnIssueFixedAndReportsItAgain() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Front brake: Not working")

        // On an open issue the action button reads "Fixed" and needs a confirmation.
        click(details, R.id.actionButton)
        confirm()
        waitUntil { issue(1).issueStatus == Issue.Status.CLOSED }
        assertTrue(server.requests.contains("PATCH /issue/1/state"))
        // Once the issue is closed the same button turns into "Needs repair" and the remove button
        // is hidden.
        waitUntil { button(details, R.id.actionButton).text == "Needs repair" }
        assertFalse(button(details, R.id.removeIssue).isShown)

        click(details, R.id.actionButton)
        // "Needs repair" opens the symptom dialog directly, with no confirmation first.
        val dialog = latestDialog()
        pickSymptom(dialog, "2. Loose")
        save(dialog)
        // Reporting again creates a new open issue with the other symptom, and the button goes
        // back to "Fixed".
        waitUntil { issues("veh-0002").any { it.vehicleSymptomId == 1002 && it.issueStatus == Issue.Status.OPEN } }
        waitUntil { button(details, R.id.actionButton).text == "Fixed" }
    }

    @Test
    fun removesAnIssue() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Battery: Not charging")

        click(details, R.id.removeIssue)
        confirm()
        waitUntil { issues("veh-0002").none { it.issueId == 3 } }
        // Removal uses DELETE on the issue, unlike fixing, which PATCHes its state.
        assertTrue(server.requests.contains("DELETE /issue/3"))
        // The details stay on the subcategory, now as a new issue.
        waitUntil { button(details, R.id.actionButton).text == "Needs repair" }
        assertEquals("Battery", text(details, R.id.subcategoryName))
    }

    @Test
    fun requestsOutfleetingForAnIssue() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Front fork: Deformed frame")

        click(details, R.id.outfleetedButton)
        confirm()
        waitUntil { issue(2).issueStatus == Issue.Status.OUTFLEETING_REQUEST }
        // Outfleeting leaves the repair screen for the main screen.
        val started = nextStarted { it.component?.className == MainActivity::class.java.name }
        // The clear-top flag drops the activities above the main screen.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun deploysAfterTheLastIssueIsResolved() {
        // Gives 10001 exactly one open issue, so fixing it resolves the vehicle's last one.
        addIssue("veh-0001", 1002)
        val repair = openRepair(10001)
        val details = openIssue(repair, "Front brake: Loose")

        click(details, R.id.actionButton)
        confirm()
        waitUntil { latestDialogTitle() == "All issues resolved" }
        // The second confirmation accepts the "All issues resolved" dialog, which sets the vehicle
        // ready to deploy and returns to the main screen.
        confirm()
        waitUntil { vehicle(10001).state == Vehicle.InternalState.READY_TO_DEPLOY }
        nextStarted { it.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun readsTheInstructionLinksOfASubcategory() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Front brake: Not working")

        val links = details.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The links are loaded after the details open, so the list has no adapter at first.
        waitUntil { links.adapter != null }
        row(links, "Brake adjustment guide").performClick()
        val intent = nextStarted { it.component?.className == WebContentActivity::class.java.name }

        // The started Intent is launched by hand, because Robolectric only records started
        // activities and does not create them.
        val web = launch(WebContentActivity::class.java, intent)
        val webView = web.findViewById<WebView>(R.id.webView)
        waitUntil { shadowOf(webView).lastLoadedUrl != null }
        assertEquals("https://web.example/issue/link/1", shadowOf(webView).lastLoadedUrl)
        // The page is loaded with the session's token and device id as extra headers, not only by
        // URL.
        assertEquals(
            mapOf("X-Auth-Token" to "id-token:$MECHANIC", "X-Device-ID" to deviceId()),
            shadowOf(webView).lastAdditionalHttpHeaders,
        )
    }

    @Test
    fun loadsTheSubcategoryImage() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Front brake: Not working")

        val image = details.requireView().findViewById<ImageView>(R.id.subcategoryImageView)
        // The served picture is 64 pixels wide, the error image 48.
        waitUntil { image.drawable?.intrinsicWidth == 64 }
        assertTrue(server.requests.contains("GET /images/front-brake.png"))
        // `isShown` also checks that no parent hides the image.
        assertTrue(image.isShown)
    }

    // ------------------------------------------------------------------ rules

    @Test
    fun gsmAndLocationIssuesNeedAnHourWithoutSignal() {
        // 20002 last reported its location 30 minutes ago and its GSM state 2 hours ago.
        val repair = openRepair(20002)
        val catalogue = repair.catalogue()
        expand(catalogue, "Moped electronics")

        val location = swipe(repair, "Location")
        pickSymptom(location, "1. Wrong")
        save(location)
        // The location report is refused because the last location is younger than an hour.
        waitUntil { snackbarText(repair) == "No GPS signal" }
        // No issue may have been created for the refused report.
        assertTrue(server.requests.none { it.startsWith("POST ") })

        val gsm = swipe(repair, "GSM/LTE")
        pickSymptom(gsm, "1. Not updating")
        save(gsm)
        // The GSM report passes because its last state is over an hour old.
        waitUntil { issues("veh-0007").any { it.vehicleSymptomId == 6011 } }
    }

    @Test
    fun sparePartsAreChosenWhereASymptomHasSeveral() {
        val repair = openRepair(10001)
        val catalogue = repair.catalogue()
        expand(catalogue, "Brakes")

        val frontBrake = swipe(repair, "Front brake")
        // The archived symptom "rumbling" is not offered.
        assertEquals(listOf("1. Not working", "2. Loose"), symptoms(frontBrake).map { texts(it).first() })
        val save = frontBrake.findViewById<View>(R.id.saveButton)!!
        pickSymptom(frontBrake, "1. Not working")
        // "Not working" has several spare parts, so saving stays disabled until one is checked and
        // is disabled again once it is unchecked.
        assertFalse(save.isEnabled)
        sparePart(frontBrake, "Brake cable").performClick()
        assertTrue(save.isEnabled)
        sparePart(frontBrake, "Brake cable").performClick()
        assertFalse(save.isEnabled)
        pickSymptom(frontBrake, "2. Loose")
        // "Loose" enables saving with no part checked.
        assertTrue(save.isEnabled)
        frontBrake.findViewById<View>(R.id.cancelButton)!!.performClick()

        // A single spare part is taken without a choice.
        val rearBrake = swipe(repair, "Rear brake")
        pickSymptom(rearBrake, "1. Damaged")
        save(rearBrake)
        waitUntil { issues("veh-0001").any { it.vehicleSymptomId == 1004 } }
        // With one spare part the symptom saves it unasked, as 5003.
        assertEquals(listOf(5003), issues("veh-0001").single { it.vehicleSymptomId == 1004 }.vehicleSparePartIdList)
    }

    @Test
    fun aSymptomDialogSavesOnlyAChoiceMadeInIt() {
        val repair = openRepair(10001)
        expand(repair.catalogue(), "Wheels")

        val frontTire = swipe(repair, "Front tire")
        pickSymptom(frontTire, "1. Too low")
        // The pick is cancelled and must not carry into the next dialog.
        frontTire.findViewById<View>(R.id.cancelButton)!!.performClick()

        val rearTire = swipe(repair, "Rear tire")
        save(rearTire)
        // `save` only asserts that the button is enabled, yet without a symptom picked the dialog
        // stays open and nothing is saved.
        assertTrue(rearTire.isShowing)
        pickSymptom(rearTire, "1. Too low")
        save(rearTire)
        waitUntil { issues("veh-0001").any { it.issueStatus == Issue.Status.OPEN } }
        // Only the rear tire's symptom 4021 is saved, and nothing from the cancelled front tire
        // dialog.
        assertEquals(listOf(4021), issues("veh-0001").filter { it.issueStatus == Issue.Status.OPEN }.map { it.vehicleSymptomId })
    }

    @Test
    fun aFailedLoadIsReportedAndAFailedReloadLeavesLaterReportsWorking() {
        // The first screen's load fails; on the second, the reload after the first report does.
        fail("GET /vehicle/veh-0001/issue", 0, 2)
        val failed = launch(RepairActivity::class.java, Intent().putExtra("vehicle", vehicle(10001)))
        // The failed load is shown as the generic action error on the first screen.
        waitUntil { "Vehicle action failed" in texts(failed) }

        val repair = openRepair(10001)
        expand(repair.catalogue(), "Wheels")
        val frontTire = swipe(repair, "Front tire")
        pickSymptom(frontTire, "1. Too low")
        save(frontTire)
        // The report is saved, but the list reload after it fails and shows the same error.
        waitUntil { "Vehicle action failed" in texts(repair) }
        val rearTire = swipe(repair, "Rear tire")
        pickSymptom(rearTire, "1. Too low")
        save(rearTire)
        // The next report reloads the list successfully, and the list then holds both issues.
        waitUntil { rows(repair.currentList()).flatten().containsAll(listOf("Front tire: Too low", "Rear tire: Too low")) }
    }

    @Test
    fun aRecreatedRepairScreenShowsItsListOnce() {
        val screen = Robolectric.buildActivity(RepairActivity::class.java, Intent().putExtra("vehicle", vehicle(10002))).setup()
        // The activity is rebuilt as on a configuration change, and the looper is idled so
        // fragment transactions run.
        screen.recreate()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Exactly one fragment may sit in the container, so a restored list must not be added a
        // second time.
        assertEquals(1, screen.get().supportFragmentManager.fragments.count { it.id == R.id.fragmentContainer })
    }

    @Test
    fun anIssueWaitingForPartsIsFixedAsAnOpenOne() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Battery: Not charging")

        click(details, R.id.actionButton)
        confirm()
        // Issue 3, the "Battery: Not charging" issue in the `issues` fixture that the test name
        // calls waiting for parts, closes by the same confirmation as an open one.
        waitUntil { issue(3).issueStatus == Issue.Status.CLOSED }
    }

    @Test
    fun outfleetingIsOfferedOnlyForSymptomsThatAllowIt() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Front brake: Not working")
        waitUntil { button(details, R.id.actionButton).text == "Fixed" }
        // This symptom does not allow outfleeting, so its button stays hidden even after the
        // details are loaded.
        assertFalse(button(details, R.id.outfleetedButton).isShown)
        // Back closes the details and returns to the current-issues list.
        repair.onBackPressed()
        val fork = openIssue(repair, "Front fork: Deformed frame")
        waitUntil { button(fork, R.id.outfleetedButton).isShown }
    }

    @Test
    fun aFrontForkRepairAsksForTheFrontForkIdFirst() {
        val repair = openRepair(10002)
        val details = openIssue(repair, "Front fork: Deformed frame")

        click(details, R.id.actionButton)
        // Fixing a front fork issue first starts the front fork id report for a result, with the
        // vehicle code as an int extra and no confirmation dialog.
        val report = shadowOf(repair).nextStartedActivityForResult
        assertEquals(FrontForkIdReportActivity::class.java.name, report.intent.component?.className)
        assertEquals(10002, report.intent.getIntExtra("vehicleCode", 0))
        assertNull(ShadowDialog.getLatestDialog())

        // The report's result is handed back, and the issue then closes without a confirmation.
        shadowOf(repair).receiveResult(report.intent, 100, null)
        waitUntil { issue(2).issueStatus == Issue.Status.CLOSED }
    }

    @Test
    fun deployIsOfferedOnlyForADeployableVehicle() {
        // 10017 has a work order that blocks deploying.
        addIssue("veh-0017", 1002)
        val repair = openRepair(10017)
        val details = openIssue(repair, "Front brake: Loose")

        click(details, R.id.removeIssue)
        confirm()
        waitUntil { issues("veh-0017").isEmpty() }
        waitUntil { button(details, R.id.actionButton).text == "Needs repair" }
        // The blocking work order stops the deploy dialog, so no dialog is showing.
        assertNull(latestDialogTitle())
    }

    // ------------------------------------------------------------------ helpers

    private fun openRepair(code: Int): RepairActivity {
        // The repair screen reads the vehicle from the "vehicle" extra.
        val repair = launch(RepairActivity::class.java, Intent().putExtra("vehicle", vehicle(code)))
        // Ready once the current page has a view with rows or with its empty text shown; `== true`
        // covers a null view, for which `let` yields null.
        waitUntil { repair.currentPage().view?.let { rows(repair.currentList()).isNotEmpty() || it.findViewById<View>(R.id.emptyTextView).isShown } == true }
        return repair
    }

    /** The vehicle's issues as the server now has them, closed ones too. */
    private fun issues(vehicleId: String): List<Issue> {
        // Set from the subscription callback, which the wait then polls.
        var issues: List<Issue>? = null
        // Goes through the app's own data source, so each call is a fresh request to the server.
        GlobalContext.get().get<IssueApiDataSource>().getIssues(vehicleId).subscribe { it -> issues = it }
        waitUntil { issues != null }
        return issues!!
    }

    /**
     * Issue ids here refer to vehicle veh-0002 only.
     */
    private fun issue(id: Int) = issues("veh-0002").single { it.issueId == id }

    private fun addIssue(vehicleId: String, symptomId: Int) {
        var added = false
        // The issue is added with no spare parts.
        GlobalContext.get().get<IssueApiDataSource>().addIssue(vehicleId, symptomId, emptyList()).subscribe { _ -> added = true }
        waitUntil { added }
    }

    private fun deviceId(): String = GlobalContext.get().get<UserDataSource>().getDeviceUID().blockingGet()

    private fun RepairActivity.pager(): ViewPager = findViewById(R.id.pager)

    private fun RepairActivity.listMain() =
        supportFragmentManager.fragments.filterIsInstance<IssueListMainFragment>().single()

    private fun RepairActivity.currentPage() =
        listMain().childFragmentManager.fragments.filterIsInstance<CurrentIssuesListFragment>().single()

    private fun RepairActivity.available() =
        listMain().childFragmentManager.fragments.filterIsInstance<IssueListFragment>().single()

    private fun RepairActivity.currentList(): RecyclerView = currentPage().requireView().findViewById(R.id.recyclerView)

    private fun RepairActivity.catalogue(): RecyclerView = available().requireView().findViewById(R.id.errorList)

    /** Lays the list out tall enough for all its rows and gives each row's texts. */
    private fun rows(list: RecyclerView): List<List<String>> {
        val adapter = list.adapter ?: return emptyList()
        // Sizes the list far taller than its rows, so every position gets a bound view holder.
        // Otherwise `findViewHolderForAdapterPosition` returns null for rows off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Returns an empty list while no adapter is set, so the waits can poll before loading
        // ends.
        return (0 until adapter.itemCount).map { texts(list.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    private fun names(list: RecyclerView) = rows(list).map { it.first() }

    private fun holder(list: RecyclerView, text: String): RecyclerView.ViewHolder {
        // A row matches when any of its texts equals the given text exactly.
        val index = rows(list).indexOfFirst { text in it }
        // On a miss, the failure message lists every row that is shown.
        check(index >= 0) { "no row $text in ${rows(list)}" }
        return list.findViewHolderForAdapterPosition(index)!!
    }

    private fun row(list: RecyclerView, text: String): View = holder(list, text).itemView

    private fun expand(catalogue: RecyclerView, category: String) {
        row(catalogue, category).performClick()
        // Idles the main looper so the expanded children are in the adapter before the next read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Ends a left swipe on the catalogue's row, as ItemTouchHelper does, and gives the symptom dialog. */
    private fun swipe(repair: RepairActivity, subcategory: String): AlertDialog {
        val fragment = repair.available()
        // Builds the fragment's swipe callback and calls it directly, as a finished swipe would.
        fragment.SwipeCallback().onSwiped(holder(repair.catalogue(), subcategory), ItemTouchHelper.LEFT)
        // Returns whatever dialog opened last, which the swipe is expected to have shown.
        return latestDialog()
    }

    private fun openIssue(repair: RepairActivity, text: String): IssueDetailFragment {
        waitUntil { rows(repair.currentList()).any { text in it } }
        row(repair.currentList(), text).performClick()
        lateinit var details: IssueDetailFragment
        // The details fragment is taken only once it is found by tag and has its view, so callers
        // can use `requireView` at once.
        waitUntil {
            (repair.supportFragmentManager.findFragmentByTag("details") as? IssueDetailFragment)
                ?.takeIf { it.view != null }?.also { details = it } != null
        }
        return details
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Gives null when no dialog has opened or the latest one is no longer showing.
     */
    private fun latestDialogTitle() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    private fun confirm() {
        val dialog = latestDialog()
        // Always answers the most recent dialog, so calls must follow the dialog they mean to
        // confirm.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun symptoms(dialog: AlertDialog) =
        dialog.findViewById<LinearLayout>(R.id.symptomContainer)!!.children.filterIsInstance<SymptomItem>().toList()

    private fun pickSymptom(dialog: AlertDialog, name: String) {
        // Fails unless exactly one symptom's first text equals the name.
        symptoms(dialog).single { texts(it).firstOrNull() == name }.performClick()
    }

    /**
     * Searches the spare parts of every symptom in the dialog, so the name must be unique across
     * them.
     */
    private fun sparePart(dialog: AlertDialog, name: String): CheckBox =
        symptoms(dialog).flatMap { item -> item.findViewById<LinearLayout>(R.id.sparePartContainer).children.toList() }
            .map { it.findViewById<CheckBox>(R.id.sparePartCheckBox) }
            .single { it.text == name }

    private fun save(dialog: AlertDialog) {
        val save = dialog.findViewById<View>(R.id.saveButton)!!
        // Fails the test when saving is disabled, before any click.
        assertTrue(save.isEnabled)
        save.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun button(details: IssueDetailFragment, id: Int) = details.requireView().findViewById<android.widget.Button>(id)

    private fun text(details: IssueDetailFragment, id: Int) =
        details.requireView().findViewById<android.widget.TextView>(id).text.toString()

    private fun click(details: IssueDetailFragment, id: Int) {
        // Waits until the button is shown and enabled, since it may update after a load or an
        // earlier action.
        waitUntil { button(details, id).let { it.isShown && it.isEnabled } }
        button(details, id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun nextStarted(matches: (Intent) -> Boolean): Intent {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var started: Intent? = null
        // Robolectric hands out started activities one at a time and removes each one, so intents
        // that do not match are dropped while waiting.
        waitUntil { application.nextStartedActivity?.takeIf(matches)?.also { started = it } != null }
        return started!!
    }

    private fun snackbarText(repair: RepairActivity): String? =
        texts(repair).firstOrNull { it.startsWith("No ") && it.endsWith(" signal") }

    private companion object {
        const val MECHANIC = "mike.mechanic@example.com"
    }
}

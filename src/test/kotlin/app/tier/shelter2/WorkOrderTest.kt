/*
 * Robolectric tests of the work order screen for vehicle 10017. They cover loading, filling in and
 * submitting feedback, refusal when an input is blank or a check is unticked, and opening a link
 * in a web view with auth headers. A direct FeedbackAdapter test checks that a reused row shows
 * and stores only its current item's value. Tests open the screen with openWorkOrder, wait for the
 * order's name through loaded, and reach rows through rows, which idles the main looper first.
 * pendingWorkOrderIds reads the vehicle's remaining work orders from the server to show the
 * outcome of a submission.
 */
package app.tier.shelter2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.model.CheckFeedback
import app.tier.shelter2.model.FeedbackResult
import app.tier.shelter2.model.InputFeedback
import app.tier.shelter2.ui.component.TierButton
import app.tier.shelter2.ui.links.WebContentActivity
import app.tier.shelter2.ui.vehicledetails.workorder.FeedbackAdapter
import app.tier.shelter2.ui.vehicledetails.workorder.WorkOrderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class WorkOrderTest : AppTest() {
    /** Opens work order 1 of vehicle 10017 (one input, two checks, one link) as its banner does. */
    private fun openWorkOrder(): WorkOrderActivity {
        signIn("mike.mechanic@example.com")
        return launch(WorkOrderActivity::class.java, Intent()
            .putExtra("workOrderId", 1).putExtra("vehicleId", "veh-0017").putExtra("vehicleCode", 10017))
    }

    /**
     * True once the order's name text is on screen, which the screen renders only after the order
     * has been fetched.
     */
    private fun WorkOrderActivity.loaded() = texts(this).contains("Replace brake cable (batch 2023-04)")

    /** The rows of this list, once laid out. */
    private fun rows(list: RecyclerView): List<View> {
        // Idling 100 ms lets posted layout passes run. The !! then fails if any row has no
        // laid-out holder, so every row must fit on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The feedback rows: the input first, then the checks. */
    private fun feedbackRows(screen: WorkOrderActivity) = rows(screen.findViewById(R.id.workOrderFeedbacks))

    /**
     * Ids of the work orders still pending on the vehicle as the server holds it, starting as 1
     * and 2.
     */
    private fun pendingWorkOrderIds(): List<Int> = vehicle(10017).workOrders.map { it.id }

    @Test
    fun submitsAFilledInWorkOrder() {
        val screen = openWorkOrder()
        val submit = screen.findViewById<TierButton>(R.id.submitWorkOrder)
        // The submit button shows its spinner until the order arrives.
        assertTrue("spinner while the order loads", submit.isLoading)
        waitUntil { screen.loaded() }
        assertFalse(submit.isLoading)
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf(
            "New cable serial", "Old cable removed", "Brake tested", "Cable replacement steps")))
        assertTrue(screen.findViewById<View>(R.id.workOrderImage).isShown)

        // Destructuring takes the first three rows in adapter order: the input, then the two
        // checks.
        val (input, check1, check2) = feedbackRows(screen)
        input.findViewById<EditText>(R.id.feedbackInput).setText("BC-777")
        check1.findViewById<CheckBox>(R.id.feedbackCheck).performClick()
        check2.findViewById<CheckBox>(R.id.feedbackCheck).performClick()
        submit.performClick()
        waitUntil { screen.isFinishing }

        assertTrue(server.requests.contains("POST /work-order/1/submission"))
        // Only order 2 remains after order 1 is submitted.
        assertEquals(listOf(2), pendingWorkOrderIds())
    }

    @Test
    fun aLinkOpensItsPageWithTheUsersHeaders() {
        val screen = openWorkOrder()
        waitUntil { screen.loaded() }
        // single() requires exactly one link row.
        rows(screen.findViewById(R.id.workOrderLinks)).single().performClick()

        // Robolectric records the start without launching it, so the intent is taken and launched
        // by hand.
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebContentActivity::class.java.name, page.component!!.className)
        val web = launch(WebContentActivity::class.java, page)
        val webView = shadowOf(web.findViewById<WebView>(R.id.webView))
        waitUntil { webView.lastLoadedUrl != null }
        assertEquals("https://web.example/work-order/link/31", webView.lastLoadedUrl)
        // The auth header carries the signed-in account's id token, and a device id header is sent
        // as well.
        assertEquals("id-token:mike.mechanic@example.com", webView.lastAdditionalHttpHeaders["X-Auth-Token"])
        assertTrue(webView.lastAdditionalHttpHeaders["X-Device-ID"]!!.isNotBlank())
    }

    @Test
    fun aBlankInputOrAnUntickedCheckKeepsTheOrderOpen() {
        val screen = openWorkOrder()
        waitUntil { screen.loaded() }
        val (input, check1, check2) = feedbackRows(screen)
        val submit = screen.findViewById<TierButton>(R.id.submitWorkOrder)
        check1.findViewById<CheckBox>(R.id.feedbackCheck).performClick()
        check2.findViewById<CheckBox>(R.id.feedbackCheck).performClick()
        // A whitespace-only value counts as blank.
        input.findViewById<EditText>(R.id.feedbackInput).setText("  ")
        submit.performClick()
        // isLoading staying false right after the click shows that no request went out.
        assertFalse("not sent", submit.isLoading)
        waitUntil { texts(screen).contains("Please fill in all feedback") }

        input.findViewById<EditText>(R.id.feedbackInput).setText("BC-777")
        // Clicking check2 again unticks it, so this second attempt fails on the check instead of
        // the input.
        check2.findViewById<CheckBox>(R.id.feedbackCheck).performClick()
        submit.performClick()
        assertFalse("not sent", submit.isLoading)

        assertFalse(screen.isFinishing)
        // No POST was made and both orders remain pending.
        assertTrue(server.requests.none { it.startsWith("POST") })
        assertEquals(listOf(1, 2), pendingWorkOrderIds())
    }

    @Test
    fun aReusedFeedbackRowShowsAndWritesOnlyItsOwnItem() {
        val adapter = FeedbackAdapter(listOf(
            InputFeedback(1, "Serial", "", "Serial"), InputFeedback(2, "Batch", "", "Batch"),
            CheckFeedback(3, "Cable", "", "Replaced"), CheckFeedback(4, "Brake", "", "Tested"),
        ))
        // The parent uses the activity as its context, so rows inflate as they would on the
        // screen.
        val parent = FrameLayout(openWorkOrder())
        // One row of each kind, bound to one item and then reused for the next, as on scrolling.
        val input = adapter.createViewHolder(parent, adapter.getItemViewType(0))
        adapter.bindViewHolder(input, 0)
        input.itemView.findViewById<EditText>(R.id.feedbackInput).setText("BC-777")
        // Rebinding the same holder to item 1 must clear the text typed for item 0, and the next
        // text belongs to item 1 only.
        adapter.bindViewHolder(input, 1)
        assertEquals("", input.itemView.findViewById<EditText>(R.id.feedbackInput).text.toString())
        input.itemView.findViewById<EditText>(R.id.feedbackInput).setText("2023-04")
        val check = adapter.createViewHolder(parent, adapter.getItemViewType(2))
        adapter.bindViewHolder(check, 2)
        check.itemView.findViewById<CheckBox>(R.id.feedbackCheck).performClick()
        // The check holder rebound to item 4 must show unticked even though item 3 was ticked.
        adapter.bindViewHolder(check, 3)
        assertFalse(check.itemView.findViewById<CheckBox>(R.id.feedbackCheck).isChecked)

        // getResults returns a Single, so blockingGet waits for it. The results follow item order
        // and keep each item's own value despite the reused rows.
        assertEquals(
            listOf(FeedbackResult.Input(1, "BC-777"), FeedbackResult.Input(2, "2023-04"), FeedbackResult.Check(3, true), FeedbackResult.Check(4, false)),
            adapter.getResults().blockingGet()
        )
    }
}

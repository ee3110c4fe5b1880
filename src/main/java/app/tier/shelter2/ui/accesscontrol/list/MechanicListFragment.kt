/*
 * Shows a list of mechanics passed in the fragment arguments, keeping only those whose status is
 * one of the requested states. onViewCreated reads the arguments and builds one flat list of
 * MechanicListItem, either sorted by name or grouped into expiry sections, with each SectionHeader
 * placed before its users. That list goes to MechanicAdapter along with a current time read once
 * when the adapter is built. The adapter maps each item to a header or mechanic view holder, and
 * MechanicViewHolder shows how long ago the mechanic last logged in relative to that time. If no
 * mechanic passes the filter, an empty-state text is shown instead of the list.
 */
package app.tier.shelter2.ui.accesscontrol.list

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tier.shelter2.R
import app.tier.shelter2.datasource.TimeDataSource
import app.tier.shelter2.model.MechanicListItem
import app.tier.shelter2.model.SectionHeader
import app.tier.shelter2.model.ShelterUser
import app.tier.shelter2.utils.color
import app.tier.shelter2.utils.onMechanicSelected
import org.koin.android.ext.android.inject
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.temporal.ChronoUnit

class MechanicListFragment : Fragment() {
    /**
     * Callers pass the mechanics as a parcelable ArrayList, the states to show as a string array
     * of ShelterUser.State names, and sectioning as a boolean.
     */
    companion object {
        const val KEY_EXTRA_MECHANICS = "mechanics_extra"
        const val KEY_EXTRA_STATE = "display_state_extra"
        const val KEY_SECTIONED_SORTING_ENABLED = "sectioned_sorting_enabled_key"
    }

    /**
     * Koin resolves this lazily on first access, so it is only looked up once the view is being
     * built.
     */
    private val timeDataSource: TimeDataSource by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_generic_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each string must exactly match a ShelterUser.State constant, or valueOf throws
        // IllegalArgumentException. A missing array gives an empty list, which then filters out
        // every mechanic and leads to the empty-state text.
        val displayState =
            arguments?.getStringArray(KEY_EXTRA_STATE)?.map { ShelterUser.State.valueOf(it) }
                ?: emptyList()
        val mechanics = arguments?.getParcelableArrayList<ShelterUser>(KEY_EXTRA_MECHANICS)
            ?.filter { displayState.contains(it.status) } ?: emptyList()

        // A missing argument or bundle falls back to plain alphabetical sorting.
        val isSectionedSorting =
            arguments?.getBoolean(KEY_SECTIONED_SORTING_ENABLED, false) ?: false

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // The 4dp divider replaces the default drawable only while a context is attached;
        // otherwise the default divider stays.
        context?.getDrawable(R.drawable.divider_4dp)?.let { dividerItemDecoration.setDrawable(it) }
        recyclerView.addItemDecoration(dividerItemDecoration)

        if (mechanics.isEmpty()) {
            requireView().findViewById<TextView>(R.id.emptyTextView).apply {
                visibility = View.VISIBLE
                setText(R.string.mechanic_list_empty)
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            val sortedMechanics: List<MechanicListItem> = if (isSectionedSorting) {
                // compareBy ranks a null accessExpiry before any non-null one. Grouping keeps this
                // order, so each section stays ordered by expiry and then by name.
                val sortedByExpiryDateAndAlphabetically =
                    mechanics.sortedWith(compareBy<ShelterUser> { it.accessExpiry }.thenBy { it.fullName })
                orderingActiveMechanicsIntoSections(sortedByExpiryDateAndAlphabetically)
            } else {
                // Without sectioning no headers are added, so the adapter only ever creates
                // mechanic rows.
                mechanics.sortedBy { it.fullName }
            }

            recyclerView.adapter = MechanicAdapter(
                list = sortedMechanics,
                currentTime = timeDataSource.currentDateTime(),
                onMechanicSelected = { onMechanicSelected(it) }
            )
        }
    }

    /**
     * Sorts mechanics into buckets by time until expiry. Example with now at 10:00: an expiry at
     * 20:00 the same day, or one already past, is before now plus one day and goes to "day". An
     * expiry three days out goes to "week", and one ten days out goes to "month".
     */
    private fun orderingActiveMechanicsIntoSections(sortedList: List<ShelterUser>): List<MechanicListItem> {
        val now = timeDataSource.currentDateTime()
        val groups = mutableMapOf<String, MutableList<ShelterUser>>()
        // Mechanics without an expiry fall into the longest-running group
        sortedList.forEach { mechanic ->
            val group = when {
                mechanic.accessExpiry == null -> "month"
                mechanic.accessExpiry.isBefore(now.plusDays(1)) -> "day"
                mechanic.accessExpiry.isBefore(now.plusWeeks(1)) -> "week"
                else -> "month"
            }
            // Each bucket list is created on first use, so a bucket with no mechanics never
            // appears in the map and falls back to an empty list below.
            groups.getOrPut(group) { mutableListOf() }.add(mechanic)
        }
        val dayExpiry = groups["day"] ?: emptyList()
        val weekExpiry = groups["week"] ?: emptyList()
        val monthExpiry = groups["month"] ?: emptyList()

        // Sections are always added as day, week, then month, whatever order the map holds. Only
        // the day section is flagged high priority.
        val activeMechanicsList = mutableListOf<MechanicListItem>()
        activeMechanicsList.addSection(
            R.string.active_mechanic_list_section_day_header,
            dayExpiry,
            true
        )
        activeMechanicsList.addSection(R.string.active_mechanic_list_section_week_header, weekExpiry)
        activeMechanicsList.addSection(R.string.active_mechanic_list_section_month_header, monthExpiry)
        return activeMechanicsList
    }

    /**
     * An empty user list adds nothing, so no header is shown with a count of zero. Otherwise the
     * header gets users.size as its count, followed by the users themselves.
     */
    private fun MutableList<MechanicListItem>.addSection(
        sectionLabel: Int,
        users: List<ShelterUser>,
        isHighPriority: Boolean = false
    ) {
        if (users.isNotEmpty()) {
            add(SectionHeader(sectionLabel, users.size, isHighPriority))
            addAll(users)
        }
    }

    class MechanicAdapter(
        private val list: List<MechanicListItem>,
        private val currentTime: OffsetDateTime,
        private val onMechanicSelected: (ShelterUser) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val SECTION_HEADER_TYPE = 0
            private const val SHELTER_USER_TYPE = 1
        }

        /**
         * This when expression compiles without an else only because SectionHeader and ShelterUser
         * cover every MechanicListItem subtype.
         */
        override fun getItemViewType(position: Int) = when (list[position]) {
            is SectionHeader -> SECTION_HEADER_TYPE
            is ShelterUser -> SHELTER_USER_TYPE
        }

        /**
         * View types come only from getItemViewType, so the throwing branch is reached only if the
         * two disagree.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder = when (viewType) {
            SECTION_HEADER_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_active_mechanic_label, parent, false)
                SectionViewHolder(view)
            }

            SHELTER_USER_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_mechanic_list, parent, false)
                MechanicViewHolder(view, currentTime, onMechanicSelected)
            }

            else -> throw UnknownViewTypeException("Unknown view type $viewType")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val item = list[position]) {
                is SectionHeader -> {
                    // This unchecked cast depends on onCreateViewHolder pairing each view type
                    // with its holder class. A mismatch would throw ClassCastException.
                    holder as SectionViewHolder
                    holder.bind(item)
                }
                is ShelterUser -> {
                    holder as MechanicViewHolder
                    holder.bind(item)
                }
            }
        }

        override fun getItemCount(): Int = list.size

        class UnknownViewTypeException(message: String) : Throwable(message)

        class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The header's expirationKey string resource is placed into the shared label format.
             * The counter shows the header's count, on a red background for high priority and the
             * standard one otherwise.
             */
            fun bind(header: SectionHeader): Unit = with(header) {
                itemView.findViewById<TextView>(R.id.labelTextView)
                    .text = itemView.context.getString(
                    R.string.active_mechanic_list_item_label,
                    itemView.context.getString(expirationKey)
                )
                itemView.findViewById<TextView>(R.id.countTextView).apply {
                    text = itemCount.toString()
                    background = if (header.isHighPriority) {
                        itemView.context.getDrawable(R.drawable.background_mechanic_list_counter_red)
                    } else {
                        itemView.context.getDrawable(R.drawable.background_mechanic_list_counter)
                    }

                }
            }
        }

        class MechanicViewHolder(
            view: View,
            private val currentTime: OffsetDateTime,
            private val onMechanicSelected: (ShelterUser) -> Unit
        ) : RecyclerView.ViewHolder(view) {
            /**
             * Warehouses are joined by label with ", ". An empty warehouse list gives an empty
             * line.
             */
            fun bind(shelterUser: ShelterUser) = with(shelterUser) {
                itemView.findViewById<TextView>(R.id.warehouseTextView)
                    .text = warehouses.joinToString(separator = ", ") { warehouse -> warehouse.label }

                itemView.findViewById<TextView>(R.id.nameTextView).text = fullName
                itemView.findViewById<TextView>(R.id.emailTextView).text = email

                itemView.findViewById<TextView>(R.id.latestAccessTextView).run {
                    val notLoggedInText = context.getString(R.string.mechanic_latest_access_not_logged_in)
                    text = lastAccess?.let {
                        lastAccessLabel(context, it, currentTime)
                    } ?: notLoggedInText
                    // The colour follows the text shown: magenta when it is the not-logged-in
                    // text, dark blue for any access label.
                    if (text== notLoggedInText) {
                        setTextColor(context.color(R.color.tierMagenta100))
                    } else {
                        setTextColor(context.color(R.color.tierDarkBlue100))
                    }
                }

                // The listener is set again on every bind, so a recycled row always reports the
                // user it currently shows.
                itemView.setOnClickListener { onMechanicSelected(this) }
            }


            /**
             * Days are counted from midnight of currentTime, in currentTime's offset. Example at
             * 15:00: an access at 09:00 the same day gives "today", and 22:00 the day before gives
             * "yesterday". An access three days earlier at 16:00 falls in the days branch. The
             * count comes from until, which counts only whole periods, so it shows 2 days, not 3.
             * Accesses within the last month show weeks, and anything older shows months.
             */
            private fun lastAccessLabel(
                context: Context,
                lastAccess: OffsetDateTime,
                currentTime: OffsetDateTime
            ): String {
                val today = currentTime.truncatedTo(ChronoUnit.DAYS)

                return when {
                    lastAccess.isEqualOrAfter(today) ->
                        context.getString(R.string.mechanic_latest_access_today)

                    lastAccess.isEqualOrAfter(today.minusDays(1)) ->
                        context.getString(R.string.mechanic_latest_access_yesterday)

                    lastAccess.isEqualOrAfter(today.minusWeeks(1)) ->
                        context.getString(
                            R.string.mechanic_latest_access_days,
                            lastAccess.until(currentTime, ChronoUnit.DAYS)
                        )

                    lastAccess.isEqualOrAfter(today.minusMonths(1)) ->
                        context.getString(
                            R.string.mechanic_latest_access_weeks,
                            lastAccess.until(currentTime, ChronoUnit.WEEKS)
                        )

                    lastAccess.isBefore(today.minusMonths(1)) ->
                        context.getString(
                            R.string.mechanic_latest_access_months,
                            lastAccess.until(currentTime, ChronoUnit.MONTHS)
                        )

                    else ->
                        context.getString(R.string.mechanic_latest_access_not_logged_in)
                }
            }

            /**
             * The check is inclusive, so an access at exactly midnight counts as that day. isEqual
             * compares instants, so a different offset doesn't change the result.
             */
            private fun OffsetDateTime.isEqualOrAfter(other: OffsetDateTime) =
                this.isEqual(other) || this.isAfter(other)
        }
    }
}

/*
 * Shows repair categories as expandable groups, with their subcategories as the children, using
 * the thoughtbot expandable RecyclerView adapter. Each category is wrapped in a CategoryGroup, and
 * binding casts back to it to reach the category or subcategory. Tapping a child reports its
 * subcategory id through the constructor callback. The remaining helpers let a caller read which
 * groups are open and then restore or change that state, translating between group indexes and
 * flat adapter positions.
 */
package app.tier.shelter2.ui.repair.issuelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.tier.shelter2.R
import app.tier.shelter2.model.RepairCategory
import app.tier.shelter2.model.RepairSubcategory

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class CategoryAdapter(
    items: List<RepairCategory>,
    private val onItemClicked: (subcategoryId: Int) -> Unit
) : ExpandableRecyclerViewAdapter<CategoryAdapter.CategoryViewHolder,
        CategoryAdapter.SubcategoryViewHolder>(items.map { CategoryGroup(it) }) {

    class CategoryViewHolder(itemView: View) : GroupViewHolder(itemView) {
        fun bind(category: RepairCategory) {
            itemView.findViewById<TextView>(R.id.categoryName)
                    .text = category.name
        }
    }

    class SubcategoryViewHolder(
        itemView: View,
        private val onItemClicked: (Int) -> Unit
    ) : ChildViewHolder(itemView) {
        /**
         * Set on each bind, so reading it before the first bind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var subcategory: RepairSubcategory
        fun bind(subcategory: RepairSubcategory) {
            this.subcategory = subcategory
            itemView.findViewById<TextView>(R.id.subcategoryName)
                    .text = subcategory.name
            // The listener is replaced on every bind, so a recycled holder reports the id of the
            // subcategory it currently shows.
            itemView.setOnClickListener {
                onItemClicked(subcategory.id)
            }
        }
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_repair_category, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup,
                                         viewType: Int): SubcategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_repair_subcategory, parent, false)
        return SubcategoryViewHolder(view, onItemClicked)
    }

    override fun onBindChildViewHolder(holder: SubcategoryViewHolder,
                                       flatPosition: Int,
                                       group: ExpandableGroup<*>,
                                       childIndex: Int) {
        // Every group comes from the constructor's map, so this check only guards the cast.
        if (group is CategoryGroup) {
            group.items?.get(childIndex)?.let { holder.bind(it.subcategory) }
        }
    }

    override fun onBindGroupViewHolder(holder: CategoryViewHolder,
                                       flatPosition: Int,
                                       group: ExpandableGroup<*>) {
        if (group is CategoryGroup) {
            holder.bind(group.category)
        }
    }

    // Converts a flat adapter position to a group index and a child index, and returns null when
    // either index falls outside the groups or that group's children.
    fun getSubcategory(flatPosition: Int): RepairSubcategory? {
        val unflattenedPosition = expandableList.getUnflattenedPosition(flatPosition)
        return (groups.getOrNull(unflattenedPosition.groupPos) as? CategoryGroup)
                ?.items?.getOrNull(unflattenedPosition.childPos)?.subcategory
    }

    // Keeps the groups whose flag in expandedGroupIndexes is true and returns their category ids
    // in list order; the cast assumes every group is a CategoryGroup.
    fun getExpandedGroupIds(): List<Int> {
        return groups
                .filterIndexed { index, _ -> expandableList.expandedGroupIndexes[index] }
                .map { (it as CategoryGroup).category.id }
    }

    fun expandGroups(categoryIds: List<Int>) {
        // As in expandAllGroups, a matching group that is already open stays open.
        groups.forEachIndexed { index, group ->
            if (categoryIds.contains((group as CategoryGroup).category.id) && !isGroupExpanded(group)) {
                // onGroupClick takes a flat position, so the group index is converted first; on a
                // closed group the click expands it.
                onGroupClick(expandableList.getFlattenedGroupIndex(index))
            }
        }
    }

    // Open groups are skipped because a click would toggle them shut.
    fun expandAllGroups() {
        groups.forEachIndexed { index, group ->
            if (!isGroupExpanded(group)) onGroupClick(expandableList.getFlattenedGroupIndex(index))
        }
    }

    // toggleGroup takes the group itself, so no position conversion is needed, and closed groups
    // are skipped so they stay closed.
    fun collapseAllGroups() {
        groups.forEach { group ->
            if (isGroupExpanded(group)) toggleGroup(group)
        }
    }
}

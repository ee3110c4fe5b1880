// Stand-in for thoughtbot's expandable RecyclerView (not served here), with the members the
// repair catalogue uses: groups show their children while expanded; a click on a group toggles it.
package com.thoughtbot.expandablerecyclerview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.models.ExpandableList
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

abstract class ExpandableRecyclerViewAdapter<GVH : GroupViewHolder, CVH : ChildViewHolder>(
    groups: List<ExpandableGroup<*>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val expandableList = ExpandableList(groups)

    val groups: List<ExpandableGroup<*>>
        get() = expandableList.groups

    abstract fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): GVH

    abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): CVH

    abstract fun onBindChildViewHolder(holder: CVH, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int)

    abstract fun onBindGroupViewHolder(holder: GVH, flatPosition: Int, group: ExpandableGroup<*>)

    override fun getItemCount() = expandableList.visibleItemCount

    override fun getItemViewType(position: Int) =
        if (expandableList.getUnflattenedPosition(position).childPos < 0) GROUP else CHILD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == GROUP) {
            onCreateGroupViewHolder(parent, viewType).also { holder ->
                holder.itemView.setOnClickListener { onGroupClick(holder.adapterPosition) }
            }
        } else {
            onCreateChildViewHolder(parent, viewType)
        }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listPosition = expandableList.getUnflattenedPosition(position)
        val group = groups[listPosition.groupPos]
        if (listPosition.childPos < 0) {
            // Google-free thoughtbot's adapter also calls expand() or collapse() on the group
            // holder after binding it; this stub leaves the holder's look to onBindGroupViewHolder
            // alone.
            onBindGroupViewHolder(holder as GVH, position, group)
        } else {
            onBindChildViewHolder(holder as CVH, position, group, listPosition.childPos)
        }
    }

    /** Toggles the group shown at this flat position; true if it is expanded afterwards. */
    fun onGroupClick(flatPosition: Int): Boolean {
        val groupIndex = expandableList.getUnflattenedPosition(flatPosition).groupPos
        return toggle(groupIndex, expandableList.getFlattenedGroupIndex(groupIndex))
    }

    fun toggleGroup(group: ExpandableGroup<*>): Boolean {
        val groupIndex = groups.indexOf(group)
        return toggle(groupIndex, expandableList.getFlattenedGroupIndex(groupIndex))
    }

    fun isGroupExpanded(group: ExpandableGroup<*>) = expandableList.expandedGroupIndexes[groups.indexOf(group)]

    private fun toggle(groupIndex: Int, flatIndex: Int): Boolean {
        val expanded = !expandableList.expandedGroupIndexes[groupIndex]
        expandableList.expandedGroupIndexes[groupIndex] = expanded
        val count = groups[groupIndex].itemCount
        // Only the child rows are announced here; the library's adapter also calls
        // notifyItemChanged on the group row, so in this stub a group holder is not rebound when
        // it toggles.
        if (expanded) notifyItemRangeInserted(flatIndex + 1, count) else notifyItemRangeRemoved(flatIndex + 1, count)
        return expanded
    }

    private companion object {
        const val GROUP = 2
        const val CHILD = 1
    }
}

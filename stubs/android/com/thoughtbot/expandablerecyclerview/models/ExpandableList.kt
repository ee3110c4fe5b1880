// Stand-in for thoughtbot's expandable RecyclerView (not served here): maps the flat adapter
// positions of the visible rows to groups and their children.
package com.thoughtbot.expandablerecyclerview.models

class ExpandableList(val groups: List<ExpandableGroup<*>>) {
    val expandedGroupIndexes = BooleanArray(groups.size)

    val visibleItemCount: Int
        get() = groups.indices.sumOf { rowsOf(it) }

    /** childPos is -1 for a group's own row. */
    fun getUnflattenedPosition(flatPosition: Int): ExpandableListPosition {
        var first = 0
        groups.indices.forEach { index ->
            val rows = rowsOf(index)
            if (flatPosition < first + rows) return ExpandableListPosition(index, flatPosition - first - 1)
            first += rows
        }
        throw IndexOutOfBoundsException("No row at $flatPosition")
    }

    fun getFlattenedGroupIndex(groupIndex: Int) = (0 until groupIndex).sumOf { rowsOf(it) }

    private fun rowsOf(index: Int) = 1 + if (expandedGroupIndexes[index]) groups[index].itemCount else 0
}

class ExpandableListPosition(val groupPos: Int, val childPos: Int)

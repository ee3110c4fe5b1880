// Stand-in for thoughtbot's expandable RecyclerView (not served here): a titled group of items.
package com.thoughtbot.expandablerecyclerview.models

open class ExpandableGroup<T>(val title: String, val items: List<T>) {
    val itemCount: Int
        get() = items.size
}

// Stand-in for thoughtbot's expandable RecyclerView (not served here): the rows of groups and of
// their children.
package com.thoughtbot.expandablerecyclerview.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

open class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

/*
 * Wraps a RepairCategory as an expandable group titled with its name, whose children are its
 * subcategories, each wrapped in SubcategoryChild.
 */
package app.tier.shelter2.ui.repair.issuelist

import app.tier.shelter2.model.RepairCategory

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

data class CategoryGroup(
    val category: RepairCategory
) : ExpandableGroup<SubcategoryChild>(category.name, category.subcategories.map { SubcategoryChild(it) })

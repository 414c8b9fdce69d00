/*
 * Feeds an expandable list in which menus[i] is the title of group i and categories[i] holds that
 * group's child categories. The two public lists are filled by callers and read as parallel lists
 * by index. Every lookup uses getOrNull, so a position with no entry gives null, zero children or
 * empty text instead of throwing. Group rows show an arrow only when the group has children.
 */
package com.meltaren.mobile.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import com.meltaren.R
import com.meltaren.data.Category

class NavigationAdapter : BaseExpandableListAdapter() {
	val menus = ArrayList<String>()
	val categories = ArrayList<List<Category>>()
	
	override fun getGroup(groupPosition: Int): Any? {
		// Returns null for a position beyond the end of menus.
		return menus.getOrNull(groupPosition)
	}
	
	override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
		return LayoutInflater.from(parent?.context).inflate(R.layout.group_item, parent, false)?.apply {
			this.findViewById<TextView>(R.id.txtGroupName).apply {
				text = menus.getOrNull(groupPosition)
				
				// A group with an empty list, or with no entry in categories, counts as having 0
				// children and gets no arrow.
				val childCount = categories.getOrNull(groupPosition)?.size ?: 0
				
				if (childCount > 0) {
					if (isExpanded)
						this@apply.findViewById<TextView>(R.id.txtGroupName)
								.setCompoundDrawablesWithIntrinsicBounds(
										null, null, this@apply.context.resources.getDrawable(R.drawable.ic_expanded), null)
					else
						this@apply.findViewById<TextView>(R.id.txtGroupName)
								.setCompoundDrawablesWithIntrinsicBounds(
										null, null, this@apply.context.resources.getDrawable(R.drawable.ic_collapsed), null)
				} else {
					this@apply.findViewById<TextView>(R.id.txtGroupName)
							.setCompoundDrawablesWithIntrinsicBounds(
									null, null, null, null)
				}
			}
		}
	}
	
	override fun getChildrenCount(groupPosition: Int): Int {
		return categories.getOrNull(groupPosition)?.size ?: 0
	}
	
	override fun getChildId(groupPosition: Int, childPosition: Int): Long {
		// Every child gets the same id. With hasStableIds false, the list does not rely on ids to
		// match rows across data changes.
		return -1L
	}
	
	override fun getChild(groupPosition: Int, childPosition: Int): Any? {
		return categories.getOrNull(groupPosition)?.getOrNull(childPosition)
	}
	
	override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
		return LayoutInflater.from(parent?.context).inflate(R.layout.child_item, parent, false)?.apply {
			findViewById<TextView>(R.id.txtChildName).apply {
				// Falls back to empty text when the group or child index has no category.
				this.text = categories.getOrNull(groupPosition)?.getOrNull(childPosition)?.categoryName ?: ""
			}
		}
	}
	
	override fun getGroupCount(): Int {
		return menus.size
	}
	
	override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
		return true
	}
	
	override fun hasStableIds(): Boolean {
		return false
	}
	
	/**
	 * Every group gets the same id, just as every child does.
	 */
	override fun getGroupId(groupPosition: Int): Long {
		return -1L
	}
}

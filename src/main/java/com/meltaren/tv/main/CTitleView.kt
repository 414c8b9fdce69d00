/*
 * Supplies a custom title bar for the leanback browse screen. Each constructor inflates
 * custom_title_view into this layout. The adapter from getTitleViewAdapter maps the title, badge,
 * search orb colours and search click listener onto the inflated title_text, title_badge and
 * title_orb children.
 */
package com.meltaren.tv.main

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v17.leanback.widget.SearchOrbView
import android.support.v17.leanback.widget.TitleViewAdapter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.meltaren.R

class CTitleView : RelativeLayout, TitleViewAdapter.Provider {

    constructor(ctx: Context?) : super(ctx) {
        // Inflating with this view as root attaches the layout's views as its children, so the
        // adapter's findViewById lookups below resolve against them.
        View.inflate(context, R.layout.custom_title_view, this)
    }

    constructor(ctx: Context?, attrs: AttributeSet) : super(ctx, attrs) {
        View.inflate(context, R.layout.custom_title_view, this)
    }

    constructor(ctx: Context?, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes) {
        View.inflate(context, R.layout.custom_title_view, this)
    }

    /**
     * Returns a new adapter on each call. It keeps no view references and looks up each child by
     * id every time one of its methods runs.
     */
    override fun getTitleViewAdapter(): TitleViewAdapter {
        return object : TitleViewAdapter() {
            override fun getSearchAffordanceView(): View = findViewById<SearchOrbView>(R.id.title_orb)

            /**
             * Reads the colours straight from the orb, so they reflect whatever was last passed to
             * setSearchAffordanceColors.
             */
            override fun getSearchAffordanceColors(): SearchOrbView.Colors = findViewById<SearchOrbView>(R.id.title_orb).orbColors

            override fun setBadgeDrawable(drawable: Drawable?) {
                findViewById<ImageView>(R.id.title_badge).setImageDrawable(drawable)
            }

            override fun setSearchAffordanceColors(colors: SearchOrbView.Colors?) {
                findViewById<SearchOrbView>(R.id.title_orb).setOrbColors(colors)
            }

            override fun setOnSearchClickedListener(listener: View.OnClickListener?) {
                findViewById<SearchOrbView>(R.id.title_orb).setOnOrbClickedListener(listener)
            }

            override fun setTitle(titleText: CharSequence?) {
                findViewById<TextView>(R.id.title_text).text = titleText
            }

            override fun getTitle(): CharSequence = findViewById<TextView>(R.id.title_text).text

            override fun getBadgeDrawable(): Drawable = findViewById<ImageView>(R.id.title_badge).drawable

            /**
             * The flags are not applied here, so the badge, title and orb keep the visibility the
             * layout gives them.
             */
            override fun updateComponentsVisibility(flags: Int) {}
        }
    }
}

package com.meltaren.tv.player

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

/**
 * The two- and three-argument constructors let layout XML inflate this view.
 */
class FocusableView : ConstraintLayout {
    constructor(ctx: Context) : super(ctx)
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)
    constructor(ctx: Context, attrs: AttributeSet, defStyleRes: Int) : super(ctx, attrs, defStyleRes)

    // Focus is only cleared while the view is attached to a parent
    override fun clearFocus() {
        if (parent != null) {
            super.clearFocus()
        }
    }
}

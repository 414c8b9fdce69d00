/*
 * Renders OptionCard items as focusable leanback image cards in a row. Each view holder wraps a
 * bare ImageCardView, and binding fills in the title, subtitle, background and icon.
 */
package com.meltaren.tv.main.options

import android.support.v17.leanback.widget.ImageCardView
import android.support.v17.leanback.widget.Presenter
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.meltaren.R

class OptionCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val v = ImageCardView(parent?.context)
        v.isFocusable = true
        v.isFocusableInTouchMode = true

        return Presenter.ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Items of any other type are left unbound.
        if (item !is OptionCard) return
        val card = viewHolder?.view as ImageCardView
        card.setMainImageDimensions(256, 256)

        card.titleText = item.title
        card.contentText = item.subtitle
        card.setBackgroundResource(R.color.colorAccent)


        // Glide loads the drawable resource into the 256×256 main image.
        Glide.with(card).load(item.icon).into(card.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}

}

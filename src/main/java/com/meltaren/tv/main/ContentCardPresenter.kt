/*
 * Binds leanback image cards for three kinds of item: a Stream, a Series, or a (Type, Int) pair
 * that stands for a "Show All" card. Live streams get a 300x250 fit-centred image and a subtitle
 * naming the current programme from Cache. Other streams and series get a 300x350 centre-cropped
 * image. Stream and series images load through Glide into the card's main image view.
 */
package com.meltaren.tv.main

import android.support.v17.leanback.widget.ImageCardView
import android.support.v17.leanback.widget.Presenter
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.data.Series
import com.meltaren.data.Stream

class ContentCardPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        return ViewHolder(ImageCardView(parent?.context).apply {
            // Both flags are set so the card can take focus when moved to with a remote and when
            // touched.
            isFocusable = true
            isFocusableInTouchMode = true
        })
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val cardView = viewHolder?.view as ImageCardView
        if (item is Stream) {
            // Cleared first because cards are reused and may hold the previous item's subtitle. If
            // a live stream has no current programme, its subtitle stays empty.
            cardView.contentText = ""
            if (item.streamType == "live") {
                cardView.setMainImageDimensions(300, 250)
                cardView.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER)
                // For example, num 5 and name "News" give the title "5 - News".
                cardView.titleText = String.format("%s - %s", item.num, item.name)
                // Looks up the programme by both the stream name and its EPG channel id; a null
                // result leaves the empty subtitle in place.
                Cache.findCurrent(item.name, item.epgChannelId)?.also {
                    cardView.contentText = it.title
                }
            } else {
                cardView.setMainImageDimensions(300, 350)
                cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP)
                cardView.titleText = String.format("%s", item.name)
            }
            Glide.with(cardView).load(item.streamIcon).into(cardView.mainImageView)
        } else if (item is Series) {
            cardView.titleText = item.name
            cardView.contentText = item.genre
            cardView.setMainImageDimensions(300, 350)
            // Set because cards are reused: one that showed a live stream is fit-centred.
            cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP)
            Glide.with(cardView).load(item.cover).into(cardView.mainImageView)
        } else if (item is Pair<*, *>) {
            // Any other pair, or any other item type, leaves the card as it was.
            if (item.first is Type && item.second is Int) {
                // Live pairs use the same 300x250 size as live stream cards, so the Show All card
                // lines up with its row; other pairs match the 300x350 cards.
                if (item.first == Type.LIVE) {
                    cardView.setMainImageDimensions(300, 250)
                } else {
                    cardView.setMainImageDimensions(300, 350)
                }
                cardView.mainImageView.setImageResource(R.drawable.ic_more)
                cardView.titleText = "Show All"
                // The Int is the count of items not shown in the row, e.g. 12 gives "12 Items
                // More".
                cardView.contentText = "${item.second} Items More"
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

    }
}

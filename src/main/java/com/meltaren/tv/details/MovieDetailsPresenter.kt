/*
 * Fills a full-screen movie details card for a Stream. The title and poster come straight from the
 * item. The release date, plot, genre, cast and director arrive later from a VOD info request made
 * with the current user's credentials. The hosting fragment supplies the watch-now action through
 * setOnWatchNowClickListener, and onUnbindViewHolder disposes the pending request kept in the
 * view's tag.
 */
package com.meltaren.tv.details

import android.content.Context
import android.hardware.display.DisplayManager
import android.support.v17.leanback.widget.Presenter
import android.util.DisplayMetrics
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.XCodesAdapter
import com.meltaren.common.Utils
import com.meltaren.data.Stream

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MovieDetailsPresenter : Presenter() {

    /**
     * This is read when the button is clicked rather than at bind time, so a listener set or
     * replaced after binding still applies. While it is null, clicks do nothing.
     */
    var listener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val context = parent?.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.movie_details_card, parent, false)
        return ViewHolder(view)
    }

    fun setOnWatchNowClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        val view = viewHolder?.view

        view?.let {
            if (item is Stream) {
                // The card's layout params take the default display's pixel size, for example 1920
                // by 1080 on a 1080p screen, so the single details card fills the screen.
                val displayManager =
                    view.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val displayMetrics = DisplayMetrics()
                displayManager.getDisplay(Display.DEFAULT_DISPLAY).getMetrics(displayMetrics)
                view.layoutParams.width = displayMetrics.widthPixels
                view.layoutParams.height = displayMetrics.heightPixels
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                val txtReleaseDate = view.findViewById<TextView>(R.id.txtYear)
                val txtPlot = view.findViewById<TextView>(R.id.txtDescription)
                val txtGenre = view.findViewById<TextView>(R.id.txtGenres)
                val txtCast = view.findViewById<TextView>(R.id.txtStarring)
                val txtDirector = view.findViewById<TextView>(R.id.txtDirectedBy)
                val imgPoster = view.findViewById<ImageView>(R.id.imgPoster)
                val watchNow = view.findViewById<TextView>(R.id.btnWatchNow)

                txtTitle.text = item.name

                Glide.with(view).load(item.streamIcon).into(imgPoster)

                // The user info is read on every bind, so each request uses the credentials
                // current at that moment.
                val user = Utils.getUserInfo()

                // The request runs on the io scheduler and its result is delivered on the main
                // thread, because the callback writes TextViews. It is kept in the view's tag, so a
                // rebind or unbind disposes the earlier card's request before it writes here.
                (view.tag as? Disposable)?.dispose()
                view.tag = XCodesAdapter.create(user.username, user.password).getVodInfo(item.streamId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // When the response has no info, the five detail fields keep the text they
                        // already had.
                        it.info?.let {
                            txtReleaseDate.text = it.releasedate
                            txtPlot.text = it.plot
                            txtGenre.text = it.genre
                            txtCast.text = it.cast
                            txtDirector.text = it.director
                        }
                    }, {
                        // Errors are only printed, and the detail fields are not touched.
                        it.printStackTrace()
                    })

                watchNow.setOnClickListener { listener?.onClick(it) }
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        (viewHolder?.view?.tag as? Disposable)?.dispose()
    }

}

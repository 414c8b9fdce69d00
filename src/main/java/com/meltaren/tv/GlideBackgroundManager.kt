/*
 * Keeps one leanback BackgroundManager for the whole app and lets screens swap its image by
 * resource id or URL. init must run first, since it creates the manager and attaches it to the
 * activity window. Each update loads the image through Glide, darkens it, and hands it to the
 * manager. release ends the manager when the activity goes away.
 */
package com.meltaren.tv

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.support.v17.leanback.app.BackgroundManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.meltaren.R

object GlideBackgroundManager {
    /**
     * Stays null until init runs, so each ?. call before that does nothing.
     */
    private var backgroundManager: BackgroundManager? = null

    fun init(activity: Activity) {
        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager?.attach(activity.window)
        backgroundManager?.setThemeDrawableResourceId(R.drawable.movie_bg)
    }

    fun updateBackground(context: Context, resource: Int) {
        // Clears the current drawable before Glide starts loading, so the old background is not
        // shown while the new one is fetched.
        backgroundManager?.clearDrawable()
        Glide.with(context)
                .load(resource)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // SRC_ATOP draws the tint only over the image's own pixels, which darkens
                        // it so foreground content stays readable.
                        resource.setColorFilter(Color.parseColor("#99000000"), PorterDuff.Mode.SRC_ATOP)
                        backgroundManager?.drawable = resource
                    }
                })
    }

    /**
     * Same flow as the resource-id overload; the URL is passed to Glide unchanged, even when it is
     * null.
     */
    fun updateBackground(context: Context, url: String?) {
        backgroundManager?.clearDrawable()
        Glide.with(context)
                .load(url)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        resource.setColorFilter(Color.parseColor("#99000000"), PorterDuff.Mode.SRC_ATOP)
                        backgroundManager?.drawable = resource
                    }
                })
    }
    /**
     * Called from the activity's onDestroy, paired with init in onCreate.
     */
    fun release(){
        backgroundManager?.release()
    }
}

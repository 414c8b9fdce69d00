/*
 * Shows a dialog with no title bar that lists today's events from Cache.getTodaysPPVEvents. The
 * adapter is built lazily and registers a row type for Epg items. Each row binds the channel
 * number and name, the event title, the start time and the channel icon, which Glide loads.
 * Tapping a row closes the dialog and opens MobileLiveActivity with that channel's stream id. The
 * cache subscription is kept in disposable and disposed in onDestroyView, so a late result does
 * not reach the adapter after the view is gone.
 */
package com.meltaren.mobile.reminders

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.meltaren.R
import com.meltaren.api.Cache
import com.meltaren.common.formatToPattern
import com.meltaren.data.Epg
import com.meltaren.mobile.live.MobileLiveActivity

import io.reactivex.disposables.Disposable

import net.idik.lib.slimadapter.SlimAdapter

class PPVReminder : DialogFragment() {
    /**
     * Set each time the view is created and cleared in onDestroyView.
     */
    private var disposable: Disposable? = null

    /**
     * lazy keeps one adapter per fragment instance, built the first time onViewCreated attaches
     * it.
     */
    private val adapter by lazy {
        SlimAdapter.create()
                .register<Epg>(R.layout.ppv_item) { data, injector ->
                    val channelName = "${data.channel?.num} - ${data.channel?.name}"

                    // A channel with num 12 and name "News" shows "12 - News". A null channel
                    // gives "null - null" through the string template.
                    injector
                            .text(R.id.txtChannelName, channelName)
                            .text(R.id.txtEventName, data.title)
                            .text(R.id.txtEventTime, "Starting At ${formatToPattern(data.startTimestamp, "hh:mm a")}")
                            .with<ImageView>(R.id.icon) { view ->
                                Glide.with(context!!).load(data.channel?.streamIcon).into(view)
                            }
                            .clicked(R.id.ppv_item) {
                                // Closes the dialog first, then opens the live screen with the
                                // stream id under the "stream" key.
                                dismiss()
                                val intent = Intent(context, MobileLiveActivity::class.java)
                                // This is null when the event has no channel.
                                intent.putExtra("stream", data.channel?.streamId)
                                startActivity(intent)
                            }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ppv_reminder_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.run {
            // All three calls look up the same RecyclerView: first the vertical layout, then the
            // adapter, then the row dividers.
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@PPVReminder.context)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this@PPVReminder.context, DividerItemDecoration.VERTICAL))

            // Each emission replaces the adapter's whole list through updateData.
            disposable = Cache.getTodaysPPVEvents().subscribe({ results ->
                adapter.updateData(results)
            }, {
                // On error the failure is only printed and the list stays as it was.
                it.printStackTrace()
            })
        }
    }

    /**
     * Same untitled dialog as the other reminders.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onDestroyView() {
        // This disposes before super so no pending result reaches the adapter once the view is
        // torn down.
        disposable?.dispose()
        super.onDestroyView()
    }
}

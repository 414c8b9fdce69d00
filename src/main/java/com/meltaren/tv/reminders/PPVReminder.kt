/*
 * Shows today's pay-per-view events in a title-less dialog and opens the live player for the one
 * the user picks. Once the view exists, onViewCreated sets up the list and subscribes to the
 * cached event stream. Each emission replaces the adapter's rows, and onDestroyView ends that
 * subscription.
 */
package com.meltaren.tv.reminders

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
import com.meltaren.tv.player.LivePlayerActivity
import io.reactivex.disposables.Disposable
import net.idik.lib.slimadapter.SlimAdapter

class PPVReminder: DialogFragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ppv_reminder,container,false)
    }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(context,DividerItemDecoration.VERTICAL))
        // Each emission replaces the whole list. Errors are only printed, so the list stays empty
        // or keeps its last rows.
        disposable =Cache.getTodaysPPVEvents().subscribe({
            adapter.updateData(it)
        },{it.printStackTrace()})
    }

    /**
     * The adapter is built on first use, which happens inside the subscription callback, so the
     * recycler view it attaches to already exists. Reading it before onViewCreated would hit
     * view!! on a null view.
     */
    private val adapter:SlimAdapter by lazy {
        // A null channel still renders, because toString on a null value gives "null", so the
        // channel line reads "null - null".
        SlimAdapter.create().register<Epg>(R.layout.ppv_item){data,injector->
            injector.text(R.id.txtChannelName,"${data.channel?.num.toString()} - "+data.channel?.name.toString())
                    .text(R.id.txtEventName,data.title)
                    .text(R.id.txtEventTime,"Starting At ${data.startTimestamp.formatToPattern("hh:mm a")}")
                    .with(R.id.icon){
                        Glide.with(context!!).load(data.channel?.streamIcon).into(it as ImageView)
                    }.clicked(R.id.ppv_item){
                        // The dialog closes before the player starts. The player receives the
                        // channel's stream id under the "stream" extra, or null if the event has
                        // no channel.
                        dismiss()
                        val intent = Intent(context,LivePlayerActivity::class.java)
                        intent.putExtra("stream",data.channel?.streamId)
                        startActivity(intent)
                    }

        }.attachTo(view!!.findViewById(R.id.recyclerView))
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Android needs window features requested before the dialog's content is set, so the flag
        // is added here on the fresh dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    private var disposable: Disposable? = null

    override fun onDestroyView() {
        // This ends the subscription together with the view, so a late emission never reaches a
        // list whose view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }
}

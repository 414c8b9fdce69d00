/*
 * Shows a dialog of device details. onViewCreated starts a background lookup of the external IP
 * and, without waiting for it, fills in the device, model, OS version, a fixed app version string
 * and the default time zone id. The IP arrives later on the main thread. Its subscription is kept
 * in disposable and disposed in onDestroy, so the result stops being delivered once the fragment
 * is destroyed.
 */
package com.meltaren.tv.main.options

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meltaren.R
import com.meltaren.common.Constants
import github.nisrulz.easydeviceinfo.base.EasyDeviceMod
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.HttpUrl
import java.util.TimeZone

class DeviceInfoDialog : DialogFragment() {

    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.device_info_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Look up the external IP on an IO thread and show it on the main thread
        disposable = Single.create<String> { emitter: SingleEmitter<String> ->
            emitter.onSuccess(HttpUrl.parse(Constants.IP_API)?.url()
                    ?.readBytes()
                    ?.let { String(it) }!!
            )
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                this.view!!.findViewById<TextView>(R.id.txtExternalIP).text = it
            },{
                // A failure only prints a stack trace, so the external IP field keeps whatever
                // text the layout gives it.
                it.printStackTrace()
            })



        this.view!!.findViewById<TextView>(R.id.txtDeviceId).text = EasyDeviceMod(context).device
        this.view!!.findViewById<TextView>(R.id.txtDeviceModel).text = EasyDeviceMod(context).model
        this.view!!.findViewById<TextView>(R.id.txtOsVersion).text = EasyDeviceMod(context).osVersion
        this.view!!.findViewById<TextView>(R.id.txtVersion).text = "1.0.2"

        this.view!!.findViewById<TextView>(R.id.txtTimezone).text = TimeZone.getDefault().id
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("Device Info")
        return dialog
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

}

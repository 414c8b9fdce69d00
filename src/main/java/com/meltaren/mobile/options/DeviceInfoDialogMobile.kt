/*
 * Shows device and network details in a titled dialog. onViewCreated first starts a background
 * lookup of the external IP and then fills the device id, model, OS version, fixed version text
 * and time zone at once. The IP request runs on the io scheduler and its result is delivered on
 * the main thread, so that field is filled later than the others. A failed request is only
 * printed, and the IP field keeps whatever the layout holds.
 */
package com.meltaren.mobile.options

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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.HttpUrl

import java.util.TimeZone

class DeviceInfoDialogMobile : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.device_info_dialog_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looks up the external IP address in the background
        Single.create<String> { emitter ->
            val ip = HttpUrl.parse(Constants.IP_API)?.url()?.readText()
            // A null from parsing or reading throws here, and Single.create passes that exception
            // to the error callback, which only prints it.
            emitter.onSuccess(ip!!)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ip ->
                    view.run {
                        // This runs on the main thread because of observeOn, which is needed to
                        // touch the TextView.
                        findViewById<TextView>(R.id.txtExternalIP).text = ip
                    }
                }, { it.printStackTrace() })

        view.run {
            // Each line builds its own EasyDeviceMod from the fragment's context and reads one
            // property from it.
            findViewById<TextView>(R.id.txtDeviceId).text = EasyDeviceMod(this@DeviceInfoDialogMobile.context).device
            findViewById<TextView>(R.id.txtDeviceModel).text = EasyDeviceMod(this@DeviceInfoDialogMobile.context).model
            findViewById<TextView>(R.id.txtOsVersion).text = EasyDeviceMod(this@DeviceInfoDialogMobile.context).osVersion
            // The version is a fixed literal and is not read from the installed package.
            findViewById<TextView>(R.id.txtVersion).text = "1.0.2"
            // Shows the ID of the device's default time zone, not an offset.
            findViewById<TextView>(R.id.txtTimezone).text = TimeZone.getDefault().id
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle("Device Info")
        return dialog
    }
}

/*
 * Runs a download speed test when the button is pressed and shows the live rate on a gauge. One Rx
 * chain runs three steps in order: it fetches a LocationInfo, picks the first listed server whose
 * country code matches, then downloads a fixed image from that server's directory and emits
 * progress reports. The location and the chosen server are kept in fields that later steps read,
 * so the order of the concat matters. The chain's disposable is what the Stop branch and onDestroy
 * cancel, and isTesting lets one button both start and stop a run.
 */
package com.meltaren.mobile.speedtest

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.meltaren.R
import com.meltaren.api.SpeedTestAdapter
import com.meltaren.common.Constants
import com.meltaren.data.LocationInfo
import com.meltaren.data.Server
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_speed_test_mobile.*
import java.math.BigDecimal
import java.math.RoundingMode

class SpeedTestActivityMobile : AppCompatActivity() {

    /**
     * Set only when a listed server matches. While it is null, download falls back to a built-in
     * default host.
     */
    var chosenServer: Server? = null
    /**
     * True from startTest until the chain terminates or the user stops it.
     */
    private var isTesting: Boolean = false
    private var location: LocationInfo? = null
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test_mobile)


        // Hide the status and navigation bars (sticky immersive mode).
        window.decorView?.let {decorView ->
            val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            decorView.systemUiVisibility = uiOptions
            // Sets the flags again each time the system changes bar visibility.
            decorView.setOnSystemUiVisibilityChangeListener {
                decorView.systemUiVisibility = uiOptions
            }
        }


        // doOnTerminate does not run on dispose, so the stop branch resets the button and gauge
        // itself.
        btnStart.setOnClickListener {
            speedView.speedAt = 0f
            txtUpload.text = "Upload "
            txtDownload.text = "Download "
            if (!isTesting) {
                startTest()
            } else {
                disposable?.dispose()
                isTesting = false
                speedView.speedAt = 0f
                btnStart.text = "Start"
            }
        }

    }

    /**
     * Stores the emitted LocationInfo so that chooseServer, which runs next in the concat, can
     * read its country code.
     */
    private fun location(): Observable<LocationInfo> {
         return SpeedTestAdapter
                .create(1)
                .getLocation(Constants.LOCATION_API)
                .doOnNext {
                    location = it
                }
    }

    /**
     * Emits at most one server: the first in the list whose cc equals the stored location's
     * country code.
     */
    private fun chooseServer(): Observable<Server> {
        return SpeedTestAdapter
                .create(0)
                .getServersList(Constants.SERVERS_API)
                .flatMap {
                    // RxJava does not allow null items, so an unmatched country emits nothing
                    val found = it.servers?.find { server ->
                        server.cc == this.location?.countryCode
                    }
                    // With no match chosenServer keeps its value from an earlier run, or stays
                    // null and the default server is used.
                    if (found != null) Observable.just(found) else Observable.empty<Server>()
                }
                .doOnNext {
                    if (it != null)
                        chosenServer = it
                }
    }

    /**
     * Wraps the callback-based socket in an Observable that emits each progress report and then
     * the final report. The two numbers after the file name are passed to the library as its
     * duration limit and report interval.
     */
    private fun download(): Observable<SpeedTestReport> {
        return Observable.create { emitter ->
            val speedTestSocket = SpeedTestSocket()
            // Disposing the subscription, from Stop, a new run or onDestroy, stops the socket
            // transfer.
            emitter.setCancellable {
                speedTestSocket.forceStopTask()
            }
            speedTestSocket.addSpeedTestListener(object : ISpeedTestListener{
                override fun onCompletion(report: SpeedTestReport?) {
                    // The rate is divided by 1024*1024 to get megabits, so 10,485,760 bit/s shows
                    // as 10.00 Mb/s.
                    report?.let { report ->
                        val speed = report.transferRateBit.divide(BigDecimal.valueOf(1024*1024), RoundingMode.HALF_EVEN)
                        speedTestSocket.forceStopTask()
                        emitter.onNext(report)
                        emitter.onComplete()
                        // post queues the label update on the view's UI thread.
                        txtDownload.post {
                            txtDownload.text = "Download : %.2f Mb/s".format(speed)
                        }
                    }

                }

                override fun onProgress(percent: Float, report: SpeedTestReport?) {
                    report?.let {
                        emitter.onNext(it)
                    }
                }

                // The error ends the chain, which triggers doOnTerminate in startTest.
                override fun onError(speedTestError: SpeedTestError?, errorMessage: String?) {
                    emitter.onError(Throwable(errorMessage))
                    speedTestSocket.forceStopTask()
                }

            })
            // Download from the chosen server's directory, or from the default server
            speedTestSocket.startFixedDownload(chosenServer.let { server ->
                if (server != null) {
                    // Keeps the URL up to and including its last slash, so "a/b/upload.php"
                    // becomes "a/b/" and the image name is appended there.
                    server.url?.let { url ->
                        url.substring(0, url.indexOfLast { it == '/' } + 1)
                    }
                } else {
                    "http://speedtest.anc.acsalaska.net/speedtest/"
                }
            } + "random4000x4000.jpg", 20000, 50)
        }
    }

    private fun startTest() {
        isTesting = true
        btnStart.text = "Stop"

        // Disposes any earlier run, so only one chain updates the gauge.
        disposable?.dispose()
        // concat subscribes to each source only after the previous one completes. As a result,
        // location is set before chooseServer filters and chosenServer is set before download
        // builds its URL.
        disposable = Observable.concat(arrayListOf(
               location(),
               chooseServer(),
               download()
       ))
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .doOnTerminate {
                   // Runs on completion or error only.
                   isTesting = false
                   btnStart.text = "Start"
                   speedView.isWithTremble = false
                   speedView.speedAt = 0f
                   speedView.stop()
               }
               .subscribe ({next ->
                   if (next is SpeedTestReport) {
                       // The chain also emits LocationInfo and Server items, so only reports move
                       // the gauge.
                       val speed = next.transferRateBit.divide(BigDecimal.valueOf(1024*1024), RoundingMode.HALF_EVEN)
                       speedView.speedAt = speed.toFloat()
                   }
               }, {error ->
                   error.printStackTrace()
               })
    }

    override fun onDestroy() {
        // Cancels a running test so the socket stops with the activity.
        disposable?.dispose()
        super.onDestroy()
    }
}

/*
 * Measures download speed. It looks up the device's location, picks a test server in that country,
 * then downloads a fixed file and shows the rate on a gauge and a text label. The three steps are
 * observables joined with concat in startTest. They pass their results through the fields location
 * and chosenServer, not through the stream. The start button toggles: it starts a test, or while
 * isTesting is true it disposes the subscription, which stops the socket through setCancellable.
 * onDestroy disposes the same subscription.
 */
package com.meltaren.tv.main.speedtest

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.github.anastr.speedviewlib.SpeedView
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

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.android.synthetic.main.activity_speed_test.*

class SpeedTestActivity : AppCompatActivity() {

    // Holds the one running chain; startTest and the stop branch dispose it before replacing or
    // resetting it.
    private var disposable: Disposable? = null
    private var location: LocationInfo? = null
    // Kept across tests, so a later test that finds no server in the country reuses this one.
    var chosenServer: Server? = null
    private var isTesting: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test)
        // The gauge and both labels reset on every press, whether it starts or stops a test.
        btnStart.setOnClickListener {
            speedView.setSpeedAt(0f)
            txtUpload.setText("Upload ")
            txtDownload.setText("Download ")
            if(!isTesting) {
                startTest()
            }else{
                disposable?.dispose()
                isTesting = false
                speedView.setSpeedAt(0f)
                btnStart.setText("Start")
            }
        }
    }

    // The saved LocationInfo is read by chooseServer. It also flows down the concat stream, where
    // subscribe ignores it because it is not a SpeedTestReport.
    private fun location(): Observable<LocationInfo> {
        return SpeedTestAdapter.create(1)
                .getLocation(Constants.LOCATION_API)
                .doOnNext {
                    location = it
                }
    }


    private fun chooseServer(): Observable<Server?> {
        return SpeedTestAdapter.create(0)
                .getServersList(Constants.SERVERS_API)
                .flatMap {
                    // Takes the first listed server whose cc equals the located country code. RxJava
                    // allows no null item, so with none nothing is emitted and download() keeps the
                    // server chosen before, or the default one.
                    val found = it.servers?.firstOrNull { it.cc == location?.countryCode }
                    if (found != null) Observable.just(found) else Observable.empty<Server?>()
                }
                .doOnNext {
                    if(it != null){
                        chosenServer = it
                    }
                }
    }

    // Wraps the socket callbacks in an Observable. Each progress report becomes an item,
    // completion emits the final report and completes, and an error becomes onError.
    private fun download(): Observable<SpeedTestReport> {
        return Observable.create { emitter ->
            val speedTestSocket = SpeedTestSocket()
            emitter.setCancellable { speedTestSocket.forceStopTask() }
            speedTestSocket.addSpeedTestListener(object : ISpeedTestListener {

                override fun onCompletion(report: SpeedTestReport?) {
                    if (report != null) {
                        // Converts bit/s by dividing by 1048576 (2^20), so 10485760 bit/s gives
                        // 10. This divide overload keeps the scale of the transfer rate and rounds
                        // HALF_EVEN.
                        val speedMbs = report.getTransferRateBit().divide(BigDecimal.valueOf(1048576), RoundingMode.HALF_EVEN)
                        speedTestSocket.forceStopTask()
                        emitter.onNext(report)
                        emitter.onComplete()
                        // The callback may run off the main thread, so the label update is posted
                        // to the view.
                        txtDownload.post(object: Runnable {
                            override fun run() {
                                txtDownload.setText(String.format("Download : %.2f Mb/s", speedMbs))
                            }
                        })

                    }

                }

                override fun onProgress(percent: Float, report: SpeedTestReport?) {
                    if (report != null) {
                        emitter.onNext(report)
                    }
                }

                // The error is emitted first and the socket is stopped afterwards.
                override fun onError(speedTestError: SpeedTestError?, errorMessage: String?) {
                    emitter.onError(Throwable(errorMessage))
                    speedTestSocket.forceStopTask()
                }
            })
            // Each download runs for 20000 ms with a report every 50 ms. For example, a server URL
            // ending "/speedtest/upload.php" becomes one ending "/speedtest/random4000x4000.jpg".
            if(chosenServer != null){
                // Keep the server URL up to its last '/' and append the test file name
                speedTestSocket.startFixedDownload(chosenServer?.url?.substring(0, chosenServer?.url?.indexOfLast { it == '/' }!! + 1) + "random4000x4000.jpg", 20000, 50)
            }else{
                // A fixed URL is used when no server has been chosen in this or any earlier test.
                speedTestSocket.startFixedDownload("http://speedtest.anc.acsalaska.net/speedtest/random4000x4000.jpg", 20000, 50)
            }
        }
    }

    // isTesting and the button label are set before subscribing, so a press during the chain takes
    // the stop branch.
    private fun startTest(){
        isTesting = true
        btnStart.setText("Stop")
        disposable?.dispose()
        // concat subscribes to each source only after the previous one completes. This sets
        // location before chooseServer matches on it, and sets chosenServer before download picks
        // its URL.
        disposable = Observable.concat(arrayListOf(
                location(),
                chooseServer(),
                download()
        ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    // This runs only on normal completion. The error handler prints the trace and
                    // resets the button, so a new test can start.
                    isTesting = false
                    btnStart.setText("Start")
                    // The gauge has its tremble turned off and is stopped at zero once the
                    // download completes.
                    speedView.isWithTremble = false
                    speedView.setSpeedAt(0f)
                    speedView.stop()
                }
                .subscribe({
                    // The concat stream also carries LocationInfo and Server items, so only
                    // reports move the needle. Each report sets it to the rate in the same units
                    // as the label.
                    if (it is SpeedTestReport) {
                        val speedMbs = it.getTransferRateBit().divide(BigDecimal.valueOf(1048576), RoundingMode.HALF_EVEN)
                        speedView.setSpeedAt(speedMbs.toFloat())
                    }
                }, {
                    // Only the flag and button are reset here; the gauge keeps its last reading.
                    it.printStackTrace()
                    isTesting = false
                    btnStart.setText("Start")
                })
    }

    override fun onDestroy() {
        // Disposing here stops the socket through setCancellable when the activity is destroyed
        // mid-test.
        disposable?.dispose()
        super.onDestroy()
    }
}

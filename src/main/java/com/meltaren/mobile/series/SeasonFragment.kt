/*
 * Shows a series' seasons in a spinner and the chosen season's episodes in a list, loaded through
 * XCodesAdapter with the stored user's login. updateData fetches on an IO thread, gives the season
 * map to SeasonAdapter on the main thread and reports a first episode through episodeSelected.
 * Choosing a season swaps the list's data. Tapping a row toggles its details, and its play button
 * reports that row's episode. onDestroy disposes the subscription.
 */
package com.meltaren.mobile.series

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.TextView

import com.meltaren.R
import com.meltaren.api.XCodesAdapter
import com.meltaren.common.Utils
import com.meltaren.common.gone
import com.meltaren.common.isVisible
import com.meltaren.common.visible
import com.meltaren.data.Episode
import com.meltaren.data.UserInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

import net.idik.lib.slimadapter.SlimAdapter

class SeasonFragment : Fragment() {

    /**
     * Holds the subscription from the latest updateData call, so onDestroy can dispose it.
     */
    private var disposable: Disposable? = null
    private val seriesId: Int by lazy { arguments?.getInt("series", -1) ?: -1 }
    /**
     * Set by the host. It gets the first episode after a load and a row's episode when that row's
     * play button is tapped. It gets null when the loaded map has no entries.
     */
    var episodeSelected: ((episode: Episode?) -> Unit)? = null
    /**
     * Read once, on first use in updateData; its username and password are passed to
     * XCodesAdapter.create.
     */
    private val user: UserInfo by lazy { Utils.getUserInfo() }
    private val seasonAdapter: SeasonAdapter by lazy { SeasonAdapter() }
    /**
     * Built on first use, which is in onViewCreated, so view!! is already set. Each row binds an
     * Episode's title, plot and duration.
     */
    private val episodeAdapter : SlimAdapter by lazy { SlimAdapter.create()
                .register<Episode>(R.layout.episode_item_mobile){
                    item, injection ->
                        injection
                                .text(R.id.txtTitle, item.title)
                                .text(R.id.txtPlot,item.info?.plot)
                                .text(R.id.txtRunningTime, item.info?.duration)
                                .clicked(R.id.episode_item){
                                    // Toggle the episode's detail section
                                    with(it.findViewById<View>(R.id.llDetails)){
                                        // findViewById gives null when the tapped row has no
                                        // llDetails, and the toggle is then skipped.
                                        if(this != null){
                                            if(isVisible(this)){
                                                gone(this)
                                            }else visible(this)
                                        }
                                    }
                                }
                                .clicked(R.id.btnPlay) {
                                    episodeSelected?.invoke(item)
                                }

                }
                .attachTo(view!!.findViewById<RecyclerView>(R.id.recyclerView))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_seasons, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A RecyclerView lays out no rows until it has a layout manager, so this is set first.
        this.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<AppCompatSpinner>(R.id.spnSeasons).adapter = seasonAdapter
        // A view made again gets the episode adapter too, not only the first one.
        episodeAdapter.attachTo(view.findViewById(R.id.recyclerView))
        this.view!!.findViewById<AppCompatSpinner>(R.id.spnSeasons).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position with no entry falls back to an empty list, which clears the episode
                // rows.
                episodeAdapter.updateData(seasonAdapter.getItem(position)?.value ?: arrayListOf())
            }


        }

        // The fetch starts only after the adapters and listener are in place, so its result lands
        // in a ready spinner.
        updateData()
    }

    override fun onDestroy() {
        // Disposing cuts off a fetch still in flight, so its callback won't touch this fragment
        // after it is destroyed.
        disposable?.dispose()
        super.onDestroy()
    }

    fun updateData() {
        // subscribeOn runs the request on the IO pool, and observeOn brings the result back to the
        // main thread, where the adapters may be changed. Errors are only printed.
        disposable = XCodesAdapter.create(user.username, user.password).getSeriesInfo(seriesId).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe({
            it?.episodes?.let {
                seasonAdapter.updateData(it)
                // Position 0 is the first entry in HashMap order, which need not be the lowest
                // season key.
                episodeSelected?.invoke(seasonAdapter.getItem(0)?.value?.get(0))
            }
        },{
            it.printStackTrace()
        })
    }

    /**
     * Feeds the spinner from the season map, where each entry is a season key with its episodes.
     * Positions follow the map's iteration order, which is why getItem walks the entries instead
     * of looking up a key.
     */
    inner class SeasonAdapter : BaseAdapter(){
        private var data = hashMapOf<String, List<Episode>>()

        /**
         * The caller's map is stored as is, not copied, and the spinner is then redrawn.
         */
        fun updateData(map: HashMap<String, List<Episode>>) {
            this.data = map
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): Map.Entry<String, List<Episode>>? {
            return data.entries.elementAtOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            return -1L
        }

        override fun getCount(): Int {
            return data.size
        }

        /**
         * For key "3" with 10 episodes, the row reads "Seasson 3" and "10 Episodes". The closed
         * spinner shows the icon, while getDropDownView hides it.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.season_item,parent,false)
            view?.apply {
                findViewById<TextView>(R.id.txtTitle).text = "Seasson ${getItem(position)?.key}"
                findViewById<TextView>(R.id.txtEpisodes).text = "${getItem(position)?.value?.size} Episodes"
                visible(findViewById(R.id.imgIcon))
            }
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.season_item,parent,false)
            view?.apply {
                findViewById<TextView>(R.id.txtTitle).text = "Seasson ${getItem(position)?.key}"
                findViewById<TextView>(R.id.txtEpisodes).text = "${getItem(position)?.value?.size} Episodes"
                gone(findViewById(R.id.imgIcon))
            }
            return view
        }
    }

    companion object {
        /**
         * Use this rather than the bare constructor, or seriesId reads -1 and the fetch asks for
         * that id.
         */
        fun create(series: Int): SeasonFragment {
            val fragment = SeasonFragment()
            // Kept in the arguments, so a fragment the system makes again has it too.
            fragment.arguments = Bundle().apply { putInt("series", series) }
            return fragment
        }
    }
}

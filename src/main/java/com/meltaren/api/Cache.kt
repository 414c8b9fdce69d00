/*
 * Cache is a process-wide singleton that mirrors the remote catalogue into the default Realm and
 * answers the app's queries from that local copy. syncData chains six lazily built API
 * observables, and each one writes its batch into Realm in a single transaction as it emits.
 * Before writing, each of those observables removes stored rows of its own kind that are missing
 * from the new batch. Read methods either return async Flowables of live RealmResults, which
 * re-emit when later syncs change the data, or copy one object out of Realm so it outlives the
 * closed instance. The API client is built from the cached user's credentials, which is why
 * syncData checks the user before any request is made.
 */
package com.meltaren.api

import com.meltaren.common.Utils
import com.meltaren.common.now
import com.meltaren.data.Category
import com.meltaren.data.Epg
import com.meltaren.data.Series
import com.meltaren.data.Stream
import com.meltaren.data.UserInfo
import io.reactivex.Flowable
import io.reactivex.Observable
import io.realm.Case.INSENSITIVE
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import org.joda.time.DateTime
import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit.DAYS

object Cache {

    /**
     * Kotlin's lazy caches a null result too, so if no user is stored on first access this stays
     * null for the life of the process.
     */
    internal val user: UserInfo? by lazy { Utils.getUserInfo() }

    private val liveCategories: Observable<List<Category>> by lazy {
        // The Realm write runs as a side effect in doOnNext, and the same list, now tagged and
        // extended, is passed downstream.
        api.getLiveCategories().doOnNext {
            // Live, movie and series categories share the Category table, so the type tag set here
            // is what the type-filtered queries below rely on.
            it.forEach { it.type = "live" }
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    val list = realm.where(Category::class.java).equalTo("type", "live").findAll()
                        .filterNot { database: Category ->
                            it.any { new -> database.categoryId == new.categoryId || database.categoryId == -1 }
                        }
                    // Stale rows are stored live categories whose id is not in the new batch; id
                    // -1 is also spared. Example: stored {-1,3,5} and new {3,7} delete only 5, and
                    // the upsert then leaves {-1,3,7}.
                    list.forEach { it.deleteFromRealm() }
                    // the "All" category always goes first
                    (it as MutableList<Category>).add(0, Category(-1, "All", 0, "live"))
                    // copyToRealmOrUpdate updates rows whose primary key already exists and
                    // inserts the rest, so kept categories are refreshed in place.
                    r.copyToRealmOrUpdate(it)
                }
            }
        }
    }

    private val liveStreams: Observable<List<Stream>> by lazy {
        api.getAllLiveStreams().doOnNext {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    val list = realm.where(Stream::class.java).equalTo("streamType", "live").findAll()
                        .filterNot { database -> it.any { new -> database.streamId == new.streamId } }
                    // Pruning is limited to streamType "live", so "created_live" rows, which the
                    // live queries also return, are never removed by this pass.
                    list.forEach { it.deleteFromRealm() }
                    r.copyToRealmOrUpdate(it)
                }
            }
        }
    }

/**
 * Works like the live categories, but without the synthetic All entry and without sparing id -1.
 */
private val movieCategories: Observable<List<Category>> by lazy {
        api.getVodCategories().doOnNext {
            it.forEach { it.type = "movie" }
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    val list = realm.where(Category::class.java).equalTo("type", "movie").findAll()
                        .filterNot { database -> it.any { new -> database.categoryId == new.categoryId } }
                    list.forEach { it.deleteFromRealm() }
                    r.copyToRealmOrUpdate(it)
                }
            }
        }
    }

    /**
     * Mirrors the live stream sync for streamType "movie" rows.
     */
    private val movieStreams: Observable<List<Stream>> by lazy {
        api.getAllVodStreams().doOnNext {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    val list = realm.where(Stream::class.java).equalTo("streamType", "movie").findAll()
                        .filterNot { database: Stream -> it.any { new -> database.streamId == new.streamId } }
                    list.forEach { it.deleteFromRealm() }
                    r.copyToRealmOrUpdate(it)
                }
            }
        }
    }

    private val series: Observable<List<Series>> by lazy {
        api.getAllSeries().doOnNext {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    r.delete(Series::class.java)
                    r.copyToRealmOrUpdate(it)
                }
            }
        }
    }

    /**
     * Same pattern as the movie categories, with the type tag "series".
     */
    private val seriesCategories: Observable<List<Category>> by lazy {
        api.getSeriesCategories().doOnNext {
            it.forEach { it.type = "series" }
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction { r ->
                    val list = realm.where(Category::class.java).equalTo("type", "series").findAll()
                        .filterNot { database: Category ->
                            it.any { new -> database.categoryId == new.categoryId }
                        }
                    list.forEach { it.deleteFromRealm() }
                    r.copyToRealmOrUpdate(it)
                }
            }
        }
    }

    /**
     * user!! throws if no user is stored, so this must only be touched after the null check in
     * syncData.
     */
    val api: XCodesApi by lazy { XCodesAdapter.create(user!!.username, user!!.password) }

    fun release() {
    }

    /**
     * Selects live channels that have EPG events within one day either side of now, ordered by
     * channel number.
     */
    fun getAllEpg(): Flowable<RealmResults<Stream>> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Stream::class.java)
            .equalTo("streamType", "live")
            .isNotEmpty("events")
            .greaterThan("events.startTimestamp", now() - DAYS.toMillis(1))
            .lessThan("events.stopTimestamp", now() + DAYS.toMillis(1))
            .sort("num").findAllAsync().asFlowable()
    }

    fun getAllLiveStreams(): Flowable<RealmResults<Stream>> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Stream::class.java)
            .beginGroup().equalTo("streamType", "live").or().equalTo("streamType", "created_live").endGroup()
            .sort("num", Sort.ASCENDING).findAllAsync().asFlowable()
    }

    /**
     * Pass false to hide the synthetic All category with id -1.
     */
    fun getLiveCategories(shouldIncludeAll: Boolean = true): Flowable<RealmResults<Category>> {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(Category::class.java)
            .equalTo("type", "live")
        // The query builder is changed in place, so the extra condition applies to the result
        // returned below.
        if (!shouldIncludeAll) result.notEqualTo("categoryId", -1)
        return result.findAllAsync().asFlowable()
    }

    fun getMoviesCategories(): Flowable<RealmResults<Category>> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Category::class.java)
            .equalTo("type", "movie").findAllAsync().asFlowable()
    }

    fun getSeriesCategories(): Flowable<RealmResults<Category>> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Category::class.java)
            .equalTo("type", "series").findAllAsync().asFlowable()
    }

    fun getSeriesInCategory(categoryId: Long): Flowable<RealmResults<Series>> {
        val realm = Realm.getDefaultInstance()
        return realm.where(Series::class.java)
            .equalTo("categoryId", categoryId).findAllAsync().asFlowable()
    }

    /**
     * A null query becomes the empty string, which every name contains; categoryId -1 means no
     * category filter. Matches are ordered by num.
     */
    fun searchStreams(query: String?, categoryId: Long = -1): Flowable<RealmResults<Stream>> {
        val result = Realm.getDefaultInstance().where(Stream::class.java)
            .contains("name", query ?: "", INSENSITIVE)
            .beginGroup().equalTo("streamType", "live").or().equalTo("streamType", "created_live").endGroup()
        if (categoryId == -1L) {
            return result.findAllAsync().sort("num").asFlowable()
        }
        return result.equalTo("categoryId", categoryId).findAllAsync().sort("num").asFlowable()
    }

    /**
     * Unlike the live search, movie results are not sorted.
     */
    fun searchMovies(query: String?, categoryId: Long = -1): Flowable<RealmResults<Stream>> {
        val result = Realm.getDefaultInstance().where(Stream::class.java)
            .contains("name", query ?: "", INSENSITIVE)
            .equalTo("streamType", "movie")
        if (categoryId == -1L) {
            return result.findAllAsync().asFlowable()
        }
        return result.equalTo("categoryId", categoryId).findAllAsync().asFlowable()
    }

    /**
     * Runs synchronously and closes its instance, so it returns only the plain type string, or
     * null if the id is unknown.
     */
    fun getCategoryType(categoryId: Long): String? {
        return Realm.getDefaultInstance().use {
            it.where(Category::class.java).equalTo("categoryId", categoryId).findFirst()?.type
        }
    }

    fun searchSeries(query: String?, categoryId: Long = -1): Flowable<RealmResults<Series>> {
        val result = Realm.getDefaultInstance().where(Series::class.java)
            .contains("name", query ?: "", INSENSITIVE)
        if (categoryId == -1L) {
            return result.findAllAsync().asFlowable()
        }
        return result.equalTo("categoryId", categoryId).findAllAsync().asFlowable()
    }

    /**
     * -1 is the All category and yields every live channel; any other id filters on category
     * alone, with no streamType condition.
     */
    fun getStreamsInCategory(categoryId: Long): Flowable<RealmResults<Stream>> =
        if (categoryId == -1L) getAllLiveStreams()
        else Realm.getDefaultInstance().where(Stream::class.java).equalTo("categoryId", categoryId)
            .findAllAsync().asFlowable()

    fun getTodaysPPVEvents(): Flowable<RealmResults<Epg>> {
        // The end bound is 23:59:59 today in the default time zone. The millisecond field is kept
        // from the current time.
        val end = DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59)
        val realm = Realm.getDefaultInstance()
        // Counts only EPG rows whose linked channel has category 11 and that start between now and
        // the end of today.
        return realm.where(Epg::class.java)
            .equalTo("channel.categoryId", 11L)
            .between("startTimestamp", now(), end.millis).findAllAsync().asFlowable()
    }

    /**
     * Runs the same query as getTodaysPPVEvents synchronously and returns only the number of
     * matches.
     */
    fun getTodaysPPVEventsCount(): Long {
        val end = DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59)
        return Realm.getDefaultInstance().use { realm ->
            realm.where(Epg::class.java)
                .equalTo("channel.categoryId", 11L)
                .between("startTimestamp", now(), end.millis)
                .count()
        }
    }

    /**
     * concat subscribes to each source only after the previous one completes, so categories are
     * stored before streams, and an error stops the remaining sources. forceSync is not read.
     */
    fun syncData(forceSync: Boolean = false): Observable<Any> {
        return if (user != null) {
            Observable.concat(
                arrayListOf(
                    liveCategories,
                    movieCategories,
                    seriesCategories,
                    liveStreams,
                    movieStreams,
                    series
                )
            )
        } else {
            // Fails without touching api, which avoids the null assertion in its initializer.
            Observable.error(Throwable("No User Set"))
        }
    }

    /**
     * copyFromRealm detaches the object, so it stays readable after use closes the instance.
     */
    fun getStream(id: Int): Stream? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(Stream::class.java).equalTo("streamId", id).findFirst()?.let {
                realm.copyFromRealm(
                    it
                )
            }
        }
    }

    fun getSeries(id: Int): Series? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(Series::class.java).equalTo("seriesId", id).findFirst()
                ?.let { realm.copyFromRealm(it) }
        }
    }

    /**
     * Returns the live channel with the smallest num above the given one. Example: nums 3, 5 and 9
     * give 9 for 5, and null for 9.
     */
    fun getNextStream(num: Int): Stream? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(Stream::class.java).greaterThan("num", num).equalTo("streamType", "live")
                .sort("num").findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    /**
     * Mirror of getNextStream: a descending sort picks the largest num below the given one, so 5
     * gives 3 with nums 3, 5 and 9.
     */
    fun getPreviousStream(num: Int): Stream? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(Stream::class.java).lessThan("num", num).equalTo("streamType", "live")
                .sort("num", Sort.DESCENDING).findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    fun getStreamByNumber(num: Int): Stream? {
        return Realm.getDefaultInstance().use { realm ->
            realm.where(Stream::class.java).equalTo("num", num).equalTo("streamType", "live")
                .findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    /**
     * Finds an event that is on air right now, matching either identifier case-insensitively; both
     * time bounds are strict.
     */
    fun findCurrent(channel: String?, id: String?): Epg? {
        return Realm.getDefaultInstance().use {
            it.where(Epg::class.java)
                .lessThan("startTimestamp", System.currentTimeMillis())
                .greaterThan("stopTimestamp", System.currentTimeMillis())
                .beginGroup()
                .equalTo("channelId", channel, INSENSITIVE)
                .or()
                .equalTo("channelId", id, INSENSITIVE)
                .endGroup()
                .findFirst()?.let { epg ->
                    it.copyFromRealm(
                        epg
                    )
                }
        }
    }

    /**
     * Takes the first stored event starting after now for either identifier.
     */
    fun findUpcoming(channel: String?, id: String?): Epg? {
        return Realm.getDefaultInstance().use {
            it.where(Epg::class.java)
                .greaterThan("startTimestamp", System.currentTimeMillis())
                .beginGroup()
                .equalTo("channelId", channel, INSENSITIVE)
                .or()
                .equalTo("channelId", id, INSENSITIVE)
                .endGroup()
                .findFirst()?.let { epg ->
                    it.copyFromRealm(
                        epg
                    )
                }
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun getAll(id: Int): Flowable<RealmResults<Epg>> {
        val realm = Realm.getDefaultInstance()
        val result = realm.where(Epg::class.java)
        // between is inclusive, so events starting exactly one day before or after now are kept.
        result.between("startTimestamp", now() - DAYS.toMillis(1), now() + DAYS.toMillis(1))
        // Filters through the event's channel link to the stream with this id, and orders the
        // results by start time ascending.
        result.equalTo("channel.streamId", id)
        return result.sort("startTimestamp", Sort.ASCENDING)
            .findAllAsync().asFlowable()
    }

    fun logout() {
        // Zeroes the stored EPG update time before deleting every table.
        Utils.saveEpgUpdateTime(0)
        Realm.getDefaultInstance().use { it.executeTransaction { r -> r.deleteAll() } }
    }

    fun clearRealm() {
        // Does the same work as logout.
        Utils.saveEpgUpdateTime(0)
        Realm.getDefaultInstance().use { it.executeTransaction { r -> r.deleteAll() } }
    }

    fun clearEpg() {
        Realm.getDefaultInstance().use { instance ->
            instance.executeTransactionAsync {
                // Runs on Realm's async transaction thread and deletes events that stopped more
                // than three days ago.
                it.where(Epg::class.java)
                    .lessThan("stopTimestamp", DateTime().minusDays(3).millis)
                    .findAll()
                    .deleteAllFromRealm()
            }
        }
    }
}

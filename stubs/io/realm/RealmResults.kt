// Stand-in for Realm's Android library (io.realm): the live rows of a query.
package io.realm

import android.os.Handler
import android.os.Looper
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Without listeners the rows are re-read whenever the store has changed. With listeners they are
 * re-read only as each commit is delivered: on the looper of the thread that made the query, as
 * Realm does, or at once on the committing thread when the query's thread had no looper.
 */
class RealmResults<E : RealmObject> internal constructor(
    private val clazz: Class<E>,
    private val filter: (E) -> Boolean,
    private val order: Comparator<E>?
) : AbstractList<E>() {

    private val handler = Looper.myLooper()?.let { Handler(it) }
    private val involved by lazy { Store.involved(clazz) }
    private val listeners = CopyOnWriteArrayList<OrderedRealmCollectionChangeListener<RealmResults<E>>>()
    private var version = -1L

    @Volatile
    private var rows = emptyList<E>()

    private fun refresh() {
        version = Store.version
        rows = Store.rows(clazz).filter(filter).let { if (order == null) it else it.sortedWith(order) }
    }

    /** Set by findAllAsync until its load, posted to the query thread's looper, has run. */
    private var loading = false

    internal fun loadLater() = apply {
        if (handler == null) return@apply
        loading = true
        handler.post { loading = false; refresh(); listeners.forEach { it.onChange(this, null) } }
    }

    private fun current(): List<E> {
        if (loading) return rows
        if (listeners.isEmpty() && version != Store.version) refresh()
        return rows
    }

    override val size: Int
        get() = current().size

    override fun get(index: Int) = current()[index]

    override fun iterator() = current().iterator()

    @JvmOverloads
    fun sort(field: String, order: Sort = Sort.ASCENDING) = RealmResults(clazz, filter, Store.comparator(clazz, field, order))

    fun deleteAllFromRealm() = current().onEach { it.deleteFromRealm() }.isNotEmpty()

    /**
     * Realm itself throws IllegalStateException when a change listener is added on a thread that
     * has no looper. This stub accepts the listener there and calls it at once on whichever thread
     * commits.
     */
    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        if (listeners.isEmpty()) {
            current()
            Store.watched += this
        }
        listeners += listener
    }

    /** Emits these results now and again after each commit that can change them. */
    fun asFlowable(): Flowable<RealmResults<E>> = Flowable.create({ emitter ->
        val listener = OrderedRealmCollectionChangeListener<RealmResults<E>> { results, _ -> emitter.onNext(results) }
        addChangeListener(listener)
        emitter.setCancellable {
            listeners -= listener
            if (listeners.isEmpty()) Store.watched.removeIf { it === this }
        }
        emitter.onNext(this)
    }, BackpressureStrategy.LATEST)

    internal fun deliver(changed: Set<Class<*>>) {
        if (loading || changed.none { it in involved }) return
        val onQueryThread = handler == null || handler.looper.thread === Thread.currentThread()
        if (onQueryThread) refresh()
        val task = Runnable {
            if (!onQueryThread) refresh()
            listeners.forEach { it.onChange(this, null) }
        }
        if (handler == null) task.run() else handler.post(task)
    }
}

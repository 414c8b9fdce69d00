// Stand-in for Realm's Android library (io.realm): an in-memory object store for the app's process.
package io.realm

import android.content.Context
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

/**
 * Every instance works on the one [Store]. Queries hand out the stored objects themselves, live as
 * Realm's managed objects are; copyFromRealm gives detached copies.
 */
class Realm private constructor() : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(clazz)

    /** One writer at a time; readers are not held up. A failed transaction is not rolled back. */
    fun beginTransaction() = Store.writer.lock()

    fun commitTransaction() = Store.commit()

    val isInTransaction get() = Store.writer.isHeldByCurrentThread

    /** Ends the write; as with a failed transaction, what it wrote stays. */
    fun cancelTransaction() = Store.commit()

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } finally {
            commitTransaction()
        }
    }

    /**
     * Starts a new thread per call, returns nothing and offers no success or error callback, where
     * Realm returns a RealmAsyncTask.
     */
    fun executeTransactionAsync(transaction: Transaction) {
        Thread { getDefaultInstance().use { it.executeTransaction(transaction) } }.start()
    }

    fun delete(clazz: Class<out RealmObject>) = Store.clear(clazz)

    fun deleteAll() = Store.clear(null)

    /**
     * Realm throws when the primary key is already stored; here that row is updated instead, and
     * no open transaction is required.
     */
    fun <E : RealmObject> copyToRealm(obj: E): E = Store.manage(obj)

    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = Store.manage(obj)

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { Store.manage(it) }

    fun insertOrUpdate(obj: RealmObject?) {
        Store.manage(obj!!)
    }

    fun <E : RealmObject> copyFromRealm(obj: E): E = Store.detach(obj)

    /**
     * Releases nothing; Realm counts its instances per thread and frees them on close.
     */
    override fun close() {}

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun init(context: Context) {}

        @JvmStatic
        fun getDefaultInstance() = Realm()
    }
}

/**
 * One table per model class, in insertion order, keyed by the primary key (or by the row itself
 * when the class has none). Fields are read and written by reflection.
 */
internal object Store {
    val writer = ReentrantLock()
    val watched = CopyOnWriteArrayList<RealmResults<*>>()

    /** Goes up on every write, so results without listeners know to re-read. */
    @Volatile
    var version = 0L
        private set

    private val tables = HashMap<Class<*>, LinkedHashMap<Any, RealmObject>>()
    private val changed = HashSet<Class<*>>()
    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

    fun fields(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
        generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun field(clazz: Class<*>, name: String) = fields(clazz).first { it.name == name }

    /** The values at a dotted path: a link is followed, a list (a backlink) gives each row's value. */
    fun values(obj: Any, path: String): List<Any?> = path.split('.').fold(listOf<Any?>(obj)) { found, name ->
        found.filterNotNull().flatMap { o -> field(o.javaClass, name).get(o).let { if (it is List<*>) it else listOf(it) } }
    }

    fun <E : RealmObject> comparator(clazz: Class<E>, name: String, order: Sort): Comparator<E> {
        val field = field(clazz, name)
        val ascending = compareBy<E> { field.get(it) as Comparable<*>? }
        return if (order == Sort.ASCENDING) ascending else ascending.reversed()
    }

    /** The classes whose writes can change a query on clazz: itself and the classes it links to. */
    fun involved(clazz: Class<*>): Set<Class<*>> = fields(clazz).mapNotNull { f ->
        if (f.isAnnotationPresent(LinkingObjects::class.java)) elementType(f)
        else f.type.takeIf { RealmObject::class.java.isAssignableFrom(it) }
    }.toSet() + clazz

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmObject> rows(clazz: Class<E>): List<E> =
        synchronized(tables) { tables[clazz]?.values?.toList() as List<E>? } ?: emptyList()

    /** Stores a copy of obj, or updates in place the row with its primary key; linked objects too. */
    fun <E : RealmObject> manage(obj: E): E = synchronized(tables) {
        val table = tables.getOrPut(obj.javaClass) { LinkedHashMap() }
        val key = primaryKey(obj)
        val stored = table[key ?: obj]
        if (stored === obj) return obj
        @Suppress("UNCHECKED_CAST")
        val row = stored as E? ?: newInstance(obj.javaClass).also { table[key ?: it] = it; fillBacklinks(it) }
        touch(obj.javaClass)
        copy(obj, row, false) { manage(it) }
    }

    /** A deep copy that is not stored; a backlink field keeps the stored row's live results. */
    fun <E : RealmObject> detach(obj: E): E = copy(obj, newInstance(obj.javaClass), true) { detach(it) }

    fun delete(obj: RealmObject) = synchronized(tables) {
        tables[obj.javaClass]?.remove(primaryKey(obj) ?: obj)
        touch(obj.javaClass)
    }

    /** Empties one table, or every table when clazz is null. */
    fun clear(clazz: Class<*>?) = synchronized(tables) {
        (clazz?.let { listOf(it) } ?: tables.keys.toList()).forEach { tables.remove(it); touch(it) }
    }

    fun commit() {
        val classes = synchronized(tables) { changed.toSet().also { changed.clear() } }
        writer.unlock()
        watched.forEach { it.deliver(classes) }
    }

    private fun touch(clazz: Class<*>) {
        changed += clazz
        version++
    }

    private fun primaryKey(obj: RealmObject) =
        fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.get(obj)

    private fun <E : RealmObject> newInstance(clazz: Class<E>): E =
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    private fun <E : RealmObject> copy(from: E, to: E, backlinks: Boolean, link: (RealmObject) -> RealmObject): E {
        fields(from.javaClass).filter { backlinks || !it.isAnnotationPresent(LinkingObjects::class.java) }
            .forEach { f -> f.get(from).let { f.set(to, if (it is RealmObject) link(it) else it) } }
        return to
    }

    @Suppress("UNCHECKED_CAST")
    private fun elementType(field: Field) =
        (field.genericType as ParameterizedType).actualTypeArguments[0] as Class<RealmObject>

    /** Sets each @LinkingObjects field of a new row to the live results of the rows linking to it. */
    private fun fillBacklinks(row: RealmObject) = fields(row.javaClass).forEach { f ->
        f.getAnnotation(LinkingObjects::class.java)?.let { link ->
            val source = elementType(f)
            val back = field(source, link.value)
            f.set(row, RealmResults(source, { back.get(it) === row }, null))
        }
    }
}

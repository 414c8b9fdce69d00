// Stand-in for Realm's Android library (io.realm): a query over one model class, built in place.
package io.realm

/**
 * Conditions are ANDed; or() starts another alternative of the current group. A condition on a
 * path through a list (a backlink) holds when it holds for any row of that list. Whole numbers of
 * any type compare by value.
 */
class RealmQuery<E : RealmObject> internal constructor(private val clazz: Class<E>) {
    private val groups = ArrayDeque(listOf(group()))
    private var order: Comparator<E>? = null

    private fun group() = mutableListOf(mutableListOf<(E) -> Boolean>())

    private fun matches(group: List<List<(E) -> Boolean>>, obj: E) = group.any { all -> all.all { it(obj) } }

    private fun add(condition: (E) -> Boolean) = apply { groups.last().last() += condition }

    private fun test(field: String, check: (Any?) -> Boolean) = add { obj -> Store.values(obj, field).any(check) }

    private fun compare(value: Any?, to: Number) = (value as Number).toLong().compareTo(to.toLong())

    @JvmOverloads
    fun equalTo(field: String, value: String?, case: Case = Case.SENSITIVE) =
        test(field) { (it as String?).equals(value, case == Case.INSENSITIVE) }

    /**
     * Realm has one overload per numeric type and compares fractions exactly; here any Number is
     * cut to a Long before comparing.
     */
    fun equalTo(field: String, value: Number) = test(field) { compare(it, value) == 0 }

    fun notEqualTo(field: String, value: Number) = test(field) { compare(it, value) != 0 }

    fun greaterThan(field: String, value: Number) = test(field) { compare(it, value) > 0 }

    fun lessThan(field: String, value: Number) = test(field) { compare(it, value) < 0 }

    fun between(field: String, from: Number, to: Number) = test(field) { compare(it, from) >= 0 && compare(it, to) <= 0 }

    fun contains(field: String, value: String, case: Case) =
        test(field) { (it as String?)?.contains(value, case == Case.INSENSITIVE) == true }

    /** A string that is not empty, or a list (a backlink) with a row. */
    fun isNotEmpty(field: String) = test(field) { it != null && it != "" }

    fun beginGroup() = apply { groups.addLast(group()) }

    fun or() = apply { groups.last() += mutableListOf<(E) -> Boolean>() }

    fun endGroup() = groups.removeLast().let { group -> add { matches(group, it) } }

    @JvmOverloads
    fun sort(field: String, order: Sort = Sort.ASCENDING) = apply { this.order = Store.comparator(clazz, field, order) }

    fun findAll(): RealmResults<E> {
        val root = groups.first().map { it.toList() }
        return RealmResults(clazz, { matches(root, it) }, order)
    }

    /** As Realm on a looper thread: empty until the load, posted to that looper, has run and told the listeners. */
    fun findAllAsync() = findAll().loadLater()

    fun findFirst(): E? = findAll().firstOrNull()

    fun count() = findAll().size.toLong()
}

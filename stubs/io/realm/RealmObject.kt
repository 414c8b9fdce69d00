// Stand-in for Realm's Android library (io.realm): base class of the stored model classes.
package io.realm

abstract class RealmObject {
    /** Queries run synchronously here, so an object is always loaded. */
    val isLoaded: Boolean
        get() = true

    fun load(): Boolean = true

    /**
     * Needs no open transaction here, unlike Realm.
     */
    fun deleteFromRealm() = Store.delete(this)
}

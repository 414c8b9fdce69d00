// Stand-in for Realm's Android library (io.realm): listener told after a commit changes a collection.
package io.realm

/** The change set is not computed by this stand-in: it is always null. */
fun interface OrderedRealmCollectionChangeListener<T> {
    /**
     * Takes Any? where Realm passes an OrderedCollectionChangeSet.
     */
    fun onChange(collection: T, changeSet: Any?)
}

// Stand-in for Realm's Android library (io.realm): a backlink field, the rows whose `value` field links here.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class LinkingObjects(val value: String)

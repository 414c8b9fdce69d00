// Stand-in for Realm's Android library (io.realm): marks the field that identifies a stored row.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

// Stand-in for Realm's Android library (io.realm): sort order of a query or results.
package io.realm

enum class Sort { ASCENDING, DESCENDING }

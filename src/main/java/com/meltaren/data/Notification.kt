/*
 * Realm-stored notification keyed by a unique id, starting unseen.
 */
package com.meltaren.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Notification : RealmObject {
    @PrimaryKey
    var id: Int = 0
    var type: String = ""
    var title: String? = null
    var message: String? = null
    var isSeen: Boolean = false
    var image: String? = null

    /**
     * Type defaults to "live", and the nullable text fields start empty rather than null.
     */
    constructor() : super() {
        type = "live"
        image = ""
        message = ""
        title = ""
    }

}

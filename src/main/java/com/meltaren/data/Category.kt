/*
 * Realm-stored category record that Gson fills from snake_case JSON keys, keyed by categoryId.
 */
package com.meltaren.data

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The class is open and every parameter has a default, giving Realm the no-argument constructor it
 * needs.
 */
open class Category(
    @SerializedName("category_id")
    @PrimaryKey var categoryId: Int = 0,
    @SerializedName("category_name")
    var categoryName: String = "",
    @SerializedName("parent_id")
    var parentId: Int = 0,
    var type: String = ""
) : RealmObject()

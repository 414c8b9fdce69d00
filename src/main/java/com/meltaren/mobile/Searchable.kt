/*
 * Callbacks for changed and submitted search text, each receiving the query string.
 */
package com.meltaren.mobile

interface Searchable {
    fun onQueryChange(query: String)
    fun onQuerySubmit(query: String)
}

/*
 * Dispatches key events to registered handlers until one returns true. Each new id is one above
 * the current highest, so an id freed at the top gets reused.
 */
package com.meltaren.common

import android.support.v4.util.ArrayMap
import android.util.Log
import android.view.KeyEvent

object KeyEventManager {
    private val handlers: MutableMap<Int, (KeyEvent?) -> Boolean> = ArrayMap()

    fun register(handler: (KeyEvent?) -> Boolean): Int {
        val id = (handlers.keys.max() ?: 0) + 1
        handlers[id] = handler
        return id
    }

    fun unregister(id: Int) {
        handlers.remove(id)
    }

    fun postEvent(event: KeyEvent?): Boolean {
        Log.d("KeyEventManager", "KeyCode ${event?.keyCode}")
        // Handlers run in ascending id order because ArrayMap sorts keys by hash, which for Int is
        // its value.
        for (id in handlers.keys) {
            if (handlers[id]?.invoke(event) == true) return true
        }

        return false
    }
}

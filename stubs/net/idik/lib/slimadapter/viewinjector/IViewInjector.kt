// Stand-in for SlimAdapter's IViewInjector: sets up the views of one row by id.
package net.idik.lib.slimadapter.viewinjector

import android.view.View
import android.widget.TextView

/**
 * Each method finds its view by id in the row, skips a missing id silently, and returns itself for
 * chaining.
 */
class IViewInjector(private val row: View) {

    fun interface Action<V : View> {
        fun action(view: V)
    }

    fun text(id: Int, text: CharSequence?): IViewInjector {
        row.findViewById<TextView>(id)?.text = text
        return this
    }

    @JvmName("withView")
    fun with(id: Int, action: Action<View>): IViewInjector = with<View>(id, action)

    fun <V : View> with(id: Int, action: Action<V>): IViewInjector {
        row.findViewById<V>(id)?.let { action.action(it) }
        return this
    }

    fun clicked(id: Int, listener: View.OnClickListener): IViewInjector {
        row.findViewById<View>(id)?.setOnClickListener(listener)
        return this
    }

    fun gone(id: Int): IViewInjector {
        row.findViewById<View>(id)?.visibility = View.GONE
        return this
    }
}

// Stand-in for SlimAdapter: a RecyclerView adapter that binds each item with the layout and injector registered for its class.
package net.idik.lib.slimadapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import net.idik.lib.slimadapter.viewinjector.IViewInjector

/**
 * An item's view type is the index of the first registered class it is an instance of, so the
 * order of register calls decides overlaps; updateData redraws every row.
 */
class SlimAdapter private constructor() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @PublishedApi
    internal val types = ArrayList<Triple<Class<*>, Int, SlimInjector<Any?>>>()

    var data: List<*> = emptyList<Any>()
        private set

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> register(layoutRes: Int, injector: SlimInjector<T>): SlimAdapter {
        types.add(Triple(T::class.java, layoutRes, injector as SlimInjector<Any?>))
        return this
    }

    fun attachTo(recyclerView: RecyclerView): SlimAdapter {
        recyclerView.adapter = this
        return this
    }

    @Suppress("UNCHECKED_CAST")
    @JvmName("attachToAs")
    fun <A : SlimAdapter> attachTo(recyclerView: RecyclerView) = attachTo(recyclerView) as A

    fun updateData(data: List<Any?>) {
        this.data = data
        notifyDataSetChanged()
    }

    override fun getItemCount() = data.size

    override fun getItemViewType(position: Int) = types.indexOfFirst { it.first.isInstance(data[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(types[viewType].second, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        types[holder.itemViewType].third.onInject(data[position], IViewInjector(holder.itemView))
    }

    companion object {
        fun create() = SlimAdapter()
    }
}

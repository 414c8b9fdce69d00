// Stand-in for SlimAdapter's SlimInjector: binds one item to its row view.
package net.idik.lib.slimadapter

import net.idik.lib.slimadapter.viewinjector.IViewInjector

fun interface SlimInjector<T> {
    fun onInject(data: T, injector: IViewInjector)
}

/*
 * Binds a loader manager to a host and keeps its state in a LoaderViewModel taken from the given
 * ViewModelStore, so that state lasts as long as the store does. Its toString builds a debug label
 * from the identity hashes of itself and the host, plus the host's class name.
 */
package loader

import androidx.fragment.app.a0_2
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import extras.DefaultExtras

class LoaderManagerImpl(private val host: a0_2, store: ViewModelStore) : RefreshAction() {

	private val widget: LoaderViewModel =
		ViewModelProvider(store, LoaderViewModel.FACTORY, DefaultExtras).get(LoaderViewModel::class)

	override fun toString(): String {
		// 128 is only the starting capacity, and the builder grows if the label is longer.
		val buff = StringBuilder(128)
		buff.append("LoaderManager{")
		buff.append(Integer.toHexString(System.identityHashCode(this)))
		buff.append(" in ")
		var scr = host.javaClass.simpleName
		if (scr.length <= 0) {
			// Anonymous classes have no simple name; fall back to the last part of the full name.
			scr = host.javaClass.name
			val index = scr.lastIndexOf('.')
			if (index > 0) {
				scr = scr.substring(index + 1)
			}
		}
		buff.append(scr)
		buff.append('{')
		buff.append(Integer.toHexString(System.identityHashCode(host)))
		buff.append("}}")
		return buff.toString()
	}
}

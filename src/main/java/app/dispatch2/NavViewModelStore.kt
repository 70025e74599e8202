/*
 * Maps string keys to ViewModelStore instances, keeping insertion order, and tears them all down
 * when its own lifecycle clears it. FACTORY is the provider factory that creates it.
 */
package app.dispatch2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

// Holds one ViewModelStore per key and clears them all when this view model is cleared.
class NavViewModelStore : ViewModel() {

    @JvmField
    val stores: LinkedHashMap<String, ViewModelStore> = LinkedHashMap()

    companion object {
        @JvmField
        val FACTORY: NavViewModelFactory = NavViewModelFactory()
    }

    override fun onCleared() {
        // Each store is cleared before the map is emptied, so the view models inside every store
        // get onCleared.
        val iterator = stores.values.iterator()
        while (iterator.hasNext()) {
            val store = iterator.next()
            store.clear()
        }
        stores.clear()
    }

    override fun toString(): String {
        // The identity hash tells instances apart, and keys print in insertion order, for example
        // NavControllerViewModel{1a2b3c} ViewModelStores (a, b).
        val sb = StringBuilder("NavControllerViewModel{")
        sb.append(Integer.toHexString(System.identityHashCode(this)))
        sb.append("} ViewModelStores (")
        val iterator = stores.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            sb.append(key)
            if (iterator.hasNext()) {
                sb.append(", ")
            }
        }
        sb.append(')')
        return sb.toString()
    }
}

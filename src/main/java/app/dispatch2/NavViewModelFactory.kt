/*
 * Supplies new NavViewModelStore instances to a ViewModelProvider, whatever class is requested.
 */
package app.dispatch2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

// A ViewModelProvider.Factory that just constructs NavViewModelStore().
class NavViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = NavViewModelStore() as T
}

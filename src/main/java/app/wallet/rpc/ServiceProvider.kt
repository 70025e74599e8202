/*
 * Supplies a RepositoryHolder taken from the shared container.
 */
package app.wallet.rpc

import com.valtatix.android.internal.common.wcKoinApp
import usecase.RepositoryHolder

object ServiceProvider : () -> RepositoryHolder {
    /**
     * Each call asks the container again; nothing is cached here.
     */
    override fun invoke(): RepositoryHolder = wcKoinApp.koin.get()
}

/*
 * Holds a reusable action that applies a string to whatever receiver it is invoked with, and a
 * factory that builds the sign database from Koin lookups. In storage mode the action adds a base
 * storage module to a Koin module and registers a SignDatabase singleton built by createDatabase,
 * followed by the DAO query and storage definitions. createDatabase resolves the SQL driver and
 * every column adapter from the scope at the moment Koin creates that singleton.
 */
package app.sign.di

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle
import app.values.SqlDriver
import com.valtatix.android.di.sdkBaseStorageModule
import com.valtatix.android.internal.common.di.AndroidCommonDITags
import com.valtatix.sign.SignDatabase
import functions.FunctionBuilder
import functions.ParameterTypes
import app.namespace.NamespaceDao
import namespaces.OptionalNamespaceDao
import namespaces.ProposalNamespaceDao
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import proposaldao.ProposalDao
import sessiondao.SessionDao
import signstorage.NamespaceDaoQueriesDefinition
import signstorage.NamespaceStorageDefinition
import signstorage.OptionalNamespaceDaoQueriesDefinition
import signstorage.OptionalNamespaceStorageDefinition
import signstorage.ProposalDaoQueriesDefinition
import signstorage.ProposalNamespaceDaoQueriesDefinition
import signstorage.ProposalNamespaceStorageDefinition
import signstorage.ProposalStorageDefinition
import signstorage.SessionDaoQueriesDefinition
import signstorage.SessionStorageDefinition
import signstorage.TempNamespaceDaoQueriesDefinition
import signstorage.TempNamespaceStorageDefinition
import tempnamespacedao.TempNamespaceDao
import types.ValueKind

/**
 * Applies [value] to the receiver it is invoked with; [mode] selects a semantics pane title (0),
 * a boolean function signature (1) or the sign storage module definitions (any other value).
 */
class StringReceiverAction(val value: String, val mode: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (mode) {
            0 -> {
                // The cast throws ClassCastException if the argument is not the receiver type this
                // mode expects; the other two branches behave the same way.
                val receiver = arg as SemanticsPropertyReceiver
                receiver.paneTitle = value
            }

            1 -> {
                val builder = arg as FunctionBuilder
                // Passes value with two standard parameter types as the signature and sets the
                // return kind to boolean.
                builder.signature(value, ParameterTypes.standard, ParameterTypes.standard)
                builder.returns(ValueKind.BOOLEAN)
            }

            else -> {
                val module = arg as Module
                // value goes both here and to createDatabase, where it is the qualifier for the
                // SqlDriver lookup, so a driver must be registered under that exact name.
                module.includes(sdkBaseStorageModule(SignDatabase.Schema, value))
                module.single<SignDatabase> { createDatabase(this, value) }
                module.single(definition = SessionDaoQueriesDefinition)
                module.single(definition = NamespaceDaoQueriesDefinition)
                module.single(definition = TempNamespaceDaoQueriesDefinition)
                module.single(definition = ProposalDaoQueriesDefinition)
                module.single(definition = ProposalNamespaceDaoQueriesDefinition)
                module.single(definition = OptionalNamespaceDaoQueriesDefinition)
                module.single(definition = SessionStorageDefinition)
                module.single(definition = ProposalStorageDefinition)
                module.single(definition = NamespaceStorageDefinition)
                module.single(definition = TempNamespaceStorageDefinition)
                module.single(definition = ProposalNamespaceStorageDefinition)
                module.single(definition = OptionalNamespaceStorageDefinition)
            }
        }
    }

    companion object {
        @JvmStatic
        fun createDatabase(scope: Scope, databaseName: String): SignDatabase {
            // Looks up the driver registered under the database name; if no such definition
            // exists, Koin throws at this call.
            val driver = scope.get<SqlDriver>(qualifier = named(databaseName))
            val listTag = AndroidCommonDITags.COLUMN_ADAPTER_LIST
            // Every column of the namespace tables here uses the adapter registered under the list
            // tag, and each get resolves it by that qualifier from the same scope.
            val namespaceAdapter = NamespaceDao.Adapter(
                accountsAdapter = scope.get(named(listTag)),
                methodsAdapter = scope.get(named(listTag)),
                eventsAdapter = scope.get(named(listTag)),
                chainsAdapter = scope.get(named(listTag)),
            )
            val tempNamespaceAdapter = TempNamespaceDao.Adapter(
                accountsAdapter = scope.get(named(listTag)),
                methodsAdapter = scope.get(named(listTag)),
                eventsAdapter = scope.get(named(listTag)),
                chainsAdapter = scope.get(named(listTag)),
            )
            // These adapters are built by position, so the argument order must match the Adapter
            // constructor's column order; swapping entries would attach an adapter to the wrong
            // column.
            val proposalNamespaceAdapter = ProposalNamespaceDao.Adapter(
                scope.get(named(listTag)),
                scope.get(named(listTag)),
                scope.get(named(listTag)),
            )
            val optionalNamespaceAdapter = OptionalNamespaceDao.Adapter(
                scope.get(named(listTag)),
                scope.get(named(listTag)),
                scope.get(named(listTag)),
            )
            val mapTag = AndroidCommonDITags.COLUMN_ADAPTER_MAP
            // The first and third session columns use map adapters and the middle one uses the
            // transport-type adapter, again bound by position.
            val sessionAdapter = SessionDao.Adapter(
                scope.get(named(mapTag)),
                scope.get(named(AndroidCommonDITags.COLUMN_ADAPTER_TRANSPORT_TYPE)),
                scope.get(named(mapTag)),
            )
            // The two property columns of a proposal use map adapters, while icons uses a list
            // adapter.
            val proposalAdapter = ProposalDao.Adapter(
                propertiesAdapter = scope.get(named(mapTag)),
                scoped_propertiesAdapter = scope.get(named(mapTag)),
                iconsAdapter = scope.get(named(listTag)),
            )

            // The driver and all six adapters go into one SignDatabase, which is the instance the
            // singleton registered in the action returns.
            return SignDatabase(
                driver = driver,
                NamespaceDaoAdapter = namespaceAdapter,
                OptionalNamespaceDaoAdapter = optionalNamespaceAdapter,
                ProposalDaoAdapter = proposalAdapter,
                ProposalNamespaceDaoAdapter = proposalNamespaceAdapter,
                SessionDaoAdapter = sessionAdapter,
                TempNamespaceDaoAdapter = tempNamespaceAdapter,
            )
        }
    }
}

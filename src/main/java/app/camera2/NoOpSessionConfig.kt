/*
 * A session config that holds nothing: no elements, empty parameters, the repeating surface on and
 * a zero timestamp.
 */
package app.camera2

import reflection.KClassRef
import session.ConfigKey
import session.SessionConfig
import session.SessionParameters
import state.Element

class NoOpSessionConfig : SessionConfig {
    override val elements: Map<KClassRef, Element> = emptyMap()
    override val isUseRepeatingSurface: Boolean = true
    override val config: SessionParameters = SessionParameters(emptyList())

    /**
     * Lookups by type or by key return null for any input, so callers must handle a missing value.
     */
    override fun getByType(type: KClassRef): Any? = null

    override fun getValue(key: ConfigKey): Any? = null

    // Nothing is stored; the given value is handed back unchanged.
    override fun setValue(key: ConfigKey, value: Element?): Any? = value

    override fun getTimestamp(): Long = 0
}

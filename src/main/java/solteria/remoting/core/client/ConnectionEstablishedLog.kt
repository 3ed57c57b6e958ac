/*
 * Builds the debug message logged once a WebSocket connection is up, giving how many waiting
 * coroutines are about to be resumed.
 */
package solteria.remoting.core.client

import kotlin.coroutines.Continuation
import solteria.logging.spi.LogMessageBuilder
import kotlinx.collections.immutable.PersistentList

internal class ConnectionEstablishedLog(private val coroutinesAwaitingConnection: PersistentList<Continuation<Unit>>) :
    (LogMessageBuilder) -> Any? {
    /**
     * Only the size of the list is read, so the count is taken from the Connecting status captured
     * at construction.
     */
    override fun invoke(logMessageBuilder: LogMessageBuilder): Any? =
        with(logMessageBuilder) {
            "Remoting WS connection is established, resuming " / coroutinesAwaitingConnection.size / " coroutines awaiting connection."
        }
}

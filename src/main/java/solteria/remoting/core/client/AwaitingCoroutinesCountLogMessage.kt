/*
 * Builds a log line with the number of continuations waiting for a connection. The builder's /
 * operator joins the fixed text to the list size.
 */
package solteria.remoting.core.client

import kotlin.coroutines.Continuation
import solteria.logging.spi.LogMessageBuilder
import kotlinx.collections.immutable.PersistentList

internal class AwaitingCoroutinesCountLogMessage(
    private val coroutinesAwaitingConnection: PersistentList<Continuation<Unit>>,
) :
    (LogMessageBuilder) -> Any? {
    override fun invoke(logMessageBuilder: LogMessageBuilder): Any? {
        return with(logMessageBuilder) {
            "Coroutines awaiting connection: " / coroutinesAwaitingConnection.size
        }
    }
}

/*
 * Builds the debug message naming the remote WebSocket URL, wrapping the stored string in Url each
 * time a message is built.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder
import solteria.util.stdlib.Url

internal class RemoteWsUrlLogMessage(private val wsUrl: String) : (LogMessageBuilder) -> Any? {
    override fun invoke(logMessageBuilder: LogMessageBuilder): Any? =
        with(logMessageBuilder) {
            "Remote WS URL: " / Url(wsUrl)
        }
}

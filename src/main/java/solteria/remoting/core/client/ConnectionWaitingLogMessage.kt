/*
 * Supplies a fixed log text saying the caller will wait until the WebSocket connection is up.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder

internal object ConnectionWaitingLogMessage : (LogMessageBuilder) -> String {
    override fun invoke(logMessageBuilder: LogMessageBuilder): String {
        return "Suspending until WS connection is established..."
    }
}

/*
 * A singleton giving the fixed debug text logged when the message loop parks because automatic
 * reconnect is disabled.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder

internal object SuspendingLoopLogMessage : (LogMessageBuilder) -> Any? {
    override fun invoke(logMessageBuilder: LogMessageBuilder): Any? {
        return "Suspending messaging loop (automatic reconnect is disabled)"
    }
}

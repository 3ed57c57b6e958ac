/*
 * Supplies a fixed log text saying the connection scope was cancelled, without using the builder.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder

internal object ConnectionScopeCancelledLogMessage : (LogMessageBuilder) -> String {
    override fun invoke(logMessageBuilder: LogMessageBuilder): String {
        return "Remoting WS connection scope cancelled."
    }
}

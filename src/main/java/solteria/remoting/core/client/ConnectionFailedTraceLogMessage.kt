/*
 * Builds a trace log line with the failure's message, then its class name in parentheses. A null
 * message is passed to the builder unchanged.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder

internal class ConnectionFailedTraceLogMessage(private val cause: Throwable) : (LogMessageBuilder) -> Any? {
    override fun invoke(logMessageBuilder: LogMessageBuilder): Any? {
        return with(logMessageBuilder) {
            "Remoting WS connection failed: " / cause.message / " (" / cause::class.simpleName / ")"
        }
    }
}

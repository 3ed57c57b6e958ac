/*
 * Builds a debug log line that names the class of the failure. When the cause has a message, that
 * message is appended as a named value.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder

internal class ConnectionFailedDebugLogMessage(private val cause: Throwable) : (LogMessageBuilder) -> Any? {
    override fun invoke(logMessageBuilder: LogMessageBuilder): Any? {
        return with(logMessageBuilder) {
            "Remoting WS connection failed: " / named("cause", cause::class.simpleName) /
                    (if (cause.message != null) {
                        ": " / named("message", cause.message)
                    } else {
                        ""
                    })
        }
    }
}

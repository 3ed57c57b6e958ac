/*
 * Supplies a fixed log text saying the messaging loop is resuming, without using the builder.
 */
package solteria.remoting.core.client

import solteria.logging.spi.LogMessageBuilder

internal object MessageLoopResumedLogMessage : (LogMessageBuilder) -> String {
    override fun invoke(logMessageBuilder: LogMessageBuilder): String {
        return "Resuming messaging loop."
    }
}

/*
 * Log-message producer singleton that ignores the builder and returns fixed text.
 */
package solteria.remoting.core.common

import solteria.logging.spi.LogMessageBuilder

internal object MessageSentTrace : (LogMessageBuilder) -> Any {

    override fun invoke(logMessageBuilder: LogMessageBuilder): Any = "Message has been sent."
}

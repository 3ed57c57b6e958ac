/*
 * Log-message producer singleton that returns fixed text and does not use the builder argument.
 */
package solteria.remoting.core.common

import solteria.logging.spi.LogMessageBuilder

internal object ReplySentTrace : (LogMessageBuilder) -> Any {

    override fun invoke(logMessageBuilder: LogMessageBuilder): Any = "Reply message has been sent."
}

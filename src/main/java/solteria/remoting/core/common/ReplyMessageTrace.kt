/*
 * Log-message producer that joins fixed text with the reply message given at construction, using
 * the builder's '/' operator.
 */
package solteria.remoting.core.common

import solteria.logging.spi.LogMessageBuilder
import solteria.remoting.core.RemotingMessage

internal class ReplyMessageTrace(private val message: RemotingMessage<*>) : (LogMessageBuilder) -> Any {

    override fun invoke(logMessageBuilder: LogMessageBuilder): Any =
        with(logMessageBuilder) { "Sending reply message: " / message }
}

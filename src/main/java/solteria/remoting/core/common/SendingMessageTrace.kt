/*
 * Log-message producer for an outgoing message: within the builder's scope, '/' combines fixed
 * text with the stored request message.
 */
package solteria.remoting.core.common

import solteria.logging.spi.LogMessageBuilder
import solteria.remoting.core.RemotingMessage

internal class SendingMessageTrace(private val requestMessage: RemotingMessage<*>) : (LogMessageBuilder) -> Any {

    override fun invoke(logMessageBuilder: LogMessageBuilder): Any =
        with(logMessageBuilder) { "Sending message: " / requestMessage }
}

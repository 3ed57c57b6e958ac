/*
 * Log-message producer that, inside the builder's scope, joins fixed text with the manager's
 * bidirectionalConnection through the '/' operator.
 */
package solteria.remoting.core.common

import solteria.logging.spi.LogMessageBuilder

internal class IncomingStreamEndedTrace(private val manager: BidirectionalMessagingManagerImpl) :
    (LogMessageBuilder) -> Any {

    override fun invoke(logMessageBuilder: LogMessageBuilder): Any =
        with(logMessageBuilder) { "Incoming message stream ended: " / manager.bidirectionalConnection }
}

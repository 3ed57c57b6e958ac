/*
 * Log-message producer that names the callId of an initiated conversation in text about suspending
 * until an incoming conversation message arrives.
 */
package solteria.remoting.core.common

import solteria.logging.spi.LogMessageBuilder

internal class SuspendingConversationTrace(
    private val conversationData: BidirectionalMessagingManagerImpl.InitiatedConversationData
) : (LogMessageBuilder) -> Any {

    override fun invoke(logMessageBuilder: LogMessageBuilder): Any =
        with(logMessageBuilder) {
            "Suspending coroutine until incoming conversation message: " / conversationData.callId
        }
}

package solteria.remoting.core.common

import solteria.remoting.core.codec.MessageCodec
import solteria.util.stdlib.Url

interface BidirectionalCommunicationImplementor {

    /**
     * Opens one session to url and runs block in it; the session closes when block returns.
     */
    suspend fun runInSession(
        url: Url,
        messageCodec: MessageCodec<*>,
        block: suspend (SingleSessionBidirectionalMessagingConnection) -> Unit
    )
}

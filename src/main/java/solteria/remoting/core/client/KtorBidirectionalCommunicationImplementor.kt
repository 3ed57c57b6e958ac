/*
 * Opens a client WebSocket session to the given URL through the Ktor HttpClient and runs block
 * with a KtorWebSocketConnection wrapping that session. Ktor's webSocket closes the session once
 * block returns or throws.
 */
package solteria.remoting.core.client

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import solteria.remoting.core.codec.MessageCodec
import solteria.remoting.core.common.BidirectionalCommunicationImplementor
import solteria.remoting.core.common.KtorWebSocketConnection
import solteria.remoting.core.common.SingleSessionBidirectionalMessagingConnection
import solteria.util.stdlib.Url

/**
 * Connects through a Ktor HttpClient that has the WebSockets plugin installed.
 */
class KtorBidirectionalCommunicationImplementor(private val httpClient: HttpClient) : BidirectionalCommunicationImplementor {

    override suspend fun runInSession(
        url: Url,
        messageCodec: MessageCodec<*>,
        block: suspend (SingleSessionBidirectionalMessagingConnection) -> Unit
    ) = httpClient.webSocket(url.toString()) { block(KtorWebSocketConnection(this)) }
}

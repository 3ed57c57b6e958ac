// Stand-in for the remoting server the client connects to, which is not part of this library: a
// Ktor CIO server on a loopback port whose WebSocket sessions at /remoting are each run by the
// library's own BidirectionalMessagingManagerImpl with the JSON codec.
package solteria.remoting.stub

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.runBlocking
import solteria.logging.api.LoggerFactory
import solteria.remoting.core.codec.JsonMessageCodec
import solteria.remoting.core.common.BidirectionalMessagingManagerImpl
import solteria.remoting.core.common.DelegatingRemotingClient
import solteria.remoting.core.common.KtorWebSocketConnection
import solteria.remoting.core.common.MutableRemotePeerRegistryImpl
import solteria.remoting.core.common.RemoteConnectionData
import xyz.solteria.remoting.api.internal.RemoteCallHandler
import xyz.solteria.remoting.api.internal.RemoteCallHandlerImplementor

/**
 * Each open session is registered in peerRegistry; port 0 takes a free port.
 */
class RemotingServerStandIn(port: Int, handlers: Set<RemoteCallHandler<*>>) {

    val peerRegistry = MutableRemotePeerRegistryImpl(LoggerFactory)

    private val server = embeddedServer(CIO, port, "127.0.0.1") {
        install(WebSockets)
        routing {
            webSocket("/remoting") {
                val connection = KtorWebSocketConnection(this)
                val manager = BidirectionalMessagingManagerImpl(
                    connection,
                    JsonMessageCodec(),
                    (handlers as Set<RemoteCallHandlerImplementor<*>>).associateBy { it.serviceId }
                )
                peerRegistry.addConnection(
                    connection.remoteConnectionId,
                    RemoteConnectionData(connection.remoteConnectionId, DelegatingRemotingClient(manager))
                )
                try {
                    manager.processIncomingMessages()
                } finally {
                    peerRegistry.removeConnection(connection.remoteConnectionId)
                }
            }
        }
    }

    /**
     * Returns the port listened on.
     */
    fun start(): Int = runBlocking { server.start().engine.resolvedConnectors().single().port }

    fun stop() = server.stop(0, 0)
}

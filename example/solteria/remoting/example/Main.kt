/*
 * Runs an echo round trip over a WebSocket remoting connection. A server serving an EchoService
 * that returns each message unchanged is started, and a client is built for its /remoting URL. The
 * client's messaging loop runs in its own coroutine while each argument goes through an
 * EchoService client proxy and its reply is printed. The loop is then ended, the HTTP client
 * closed and the server stopped.
 */
package solteria.remoting.example

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import solteria.logging.api.LoggerFactory
import solteria.remoting.core.EchoService
import solteria.remoting.core.clientProxy
import solteria.remoting.core.client.KtorBidirectionalCommunicationImplementor
import solteria.remoting.core.client.WebSocketRemotingClientImpl
import solteria.remoting.core.codec.JsonMessageCodec
import solteria.remoting.core.common.MutableRemotePeerRegistryImpl
import solteria.remoting.core.remoteCallHandler
import solteria.remoting.stub.RemotingServerStandIn

/**
 * Starts the server stand-in with an EchoService, then prints the server's echo of each argument.
 */
fun main(args: Array<String>) = runBlocking {
    val server = RemotingServerStandIn(0, setOf(EchoService.remoteCallHandler(object : EchoService {
        override suspend fun echo(message: String) = message
    })))
    // The client URL is built from the port that start() returns, not from the 0 passed in above.
    val port = server.start()
    HttpClient(CIO) { install(WebSockets) }.use { httpClient ->
        val client = WebSocketRemotingClientImpl(
            "ws://127.0.0.1:$port/remoting",
            KtorBidirectionalCommunicationImplementor(httpClient),
            JsonMessageCodec(),
            MutableRemotePeerRegistryImpl(LoggerFactory)
        )
        val messagingLoop = launch { client.runMessagingLoop() }
        args.forEach { println(EchoService.clientProxy(client).echo(it)) }
        // runMessagingLoop returns only by cancellation, so it is cancelled and joined here,
        // before use closes the HTTP client it runs on.
        messagingLoop.cancelAndJoin()
    }
    server.stop()
}

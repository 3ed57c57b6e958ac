/*
 * Runs a client and a server over real WebSocket sessions on the loopback and checks the remoting
 * behaviour end to end. It covers proxy calls and callbacks in both directions, waiting while
 * disconnected, reconnecting with and without automatic reconnect, persistent-connection blocks,
 * cold flows, calls failing when the connection drops, and the JSON codec. Each test instance
 * starts its own server, and tearDown closes the shared HTTP client and stops whichever server is
 * current.
 */
package solteria.remoting.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.serializer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import solteria.logging.api.LoggerFactory
import solteria.remoting.core.client.KtorBidirectionalCommunicationImplementor
import solteria.remoting.core.client.WebSocketRemotingClientImpl
import solteria.remoting.core.client.WebSocketRemotingClientImpl.BidirectionalMessagingStatus
import solteria.remoting.core.codec.JsonMessageCodec
import solteria.remoting.core.common.MessagingChannelDisconnectedException
import solteria.remoting.core.common.MutableRemotePeerRegistryImpl
import solteria.remoting.core.common.RemoteConnectionData
import solteria.remoting.stub.RemotingServerStandIn
import solteria.util.stdlib.ByteArrayView
import xyz.solteria.remoting.api.internal.RemoteCallHandlerImplementor
import xyz.solteria.remoting.api.internal.RemotingMethodDescriptor

class RemotingTest {

    /**
     * Only its class and count function are passed to requestIncomingColdFlow; countHandler serves
     * the calls.
     */
    interface CountService {
        fun count(upTo: Int): Flow<Int>
    }

    /**
     * Completed once hang_0 is running, so a test stops the server only while that request is
     * pending on it.
     */
    private val hangStarted = CompletableDeferred<Unit>()

    /**
     * count_0 streams 1..upTo; hang_0 never answers.
     */
    private val countHandler = object : RemoteCallHandlerImplementor<CountService> {
        override val serviceId = "CountService"
        // Keyed by memberId, the method id the manager looks descriptors up by.
        override val methodDescriptors = listOf(
            RemotingMethodDescriptor.ColdFlow("count_0", Int.serializer(), Int.serializer()),
            RemotingMethodDescriptor.SynchronousCall("hang_0", Int.serializer(), Int.serializer())
        ).associateBy { it.memberId }

        // Any method id other than count_0, including hang_0, waits until cancelled.
        override suspend fun processCall(methodId: String, parameter: Any): Any? = when (methodId) {
            "count_0" -> (1..parameter as Int).asFlow()
            else -> {
                hangStarted.complete(Unit)
                awaitCancellation()
            }
        }
    }

    /**
     * The prefix shows which side served a call: "server: " or "client: ".
     */
    private fun echoHandler(prefix: String) = EchoService.remoteCallHandler(object : EchoService {
        override suspend fun echo(message: String) = prefix + message
    })

    private fun startServer(port: Int) = RemotingServerStandIn(port, setOf(echoHandler("server: "), countHandler))

    /**
     * A var, so restarts and tests can replace the server that tearDown later stops.
     */
    private var server = startServer(0)
    /**
     * The port is fixed when the test instance is built, so a restarted server and every client
     * URL use the same one.
     */
    private val port = server.start()
    private val httpClient = HttpClient(CIO) { install(WebSockets) }
    /**
     * Shared by every client of a test, so the test can check what the client side registers.
     */
    private val clientPeers = MutableRemotePeerRegistryImpl(LoggerFactory)

    private fun newClient(automaticReconnect: Boolean = true) = WebSocketRemotingClientImpl(
        "ws://127.0.0.1:$port/remoting",
        KtorBidirectionalCommunicationImplementor(httpClient),
        JsonMessageCodec(),
        clientPeers,
        setOf(echoHandler("client: ")),
        automaticReconnect
    )

    /**
     * Runs block while the client's messaging loop runs, then cancels and joins the loop. The 30
     * second timeout fails a test that hangs.
     */
    private fun withClient(
        client: WebSocketRemotingClientImpl = newClient(),
        block: suspend CoroutineScope.(WebSocketRemotingClientImpl) -> Unit
    ) = runBlocking {
        withTimeout(30_000) {
            val messagingLoop = launch { client.runMessagingLoop() }
            block(client)
            messagingLoop.cancelAndJoin()
        }
    }

    private fun restartServer() {
        server.stop()
        server = startServer(port)
        server.start()
    }

    @AfterEach
    fun tearDown() {
        httpClient.close()
        server.stop()
    }

    @Test
    fun `a proxy call runs on the server and returns its result`() = withClient {
        assertEquals("server: hi", EchoService.clientProxy(it).echo("hi"))
    }

    @Test
    fun `each end registers the other while connected and calls it back`() = withClient {
        // This call makes sure a session is up before the registries are read.
        EchoService.clientProxy(it).echo("connect")
        val serverSideClient = server.peerRegistry.connectedPeers.values.single().reverseRemotingClient
        assertEquals("client: back", EchoService.clientProxy(serverSideClient).echo("back"))
        val clientSideServer = clientPeers.connectedPeers.values.single().reverseRemotingClient
        assertEquals("server: again", EchoService.clientProxy(clientSideServer).echo("again"))
        server.stop()
        // runMessagingLoop removes the peer before it sets Disconnected, so the registry is
        // already empty once the client reports disconnected.
        it.connectedStatus.first { connected -> !connected }
        assertTrue(clientPeers.connectedPeers.isEmpty())
        assertThrows<IllegalStateException> {
            // Adding an id that is already present is expected to throw IllegalStateException on
            // the second pass.
            repeat(2) { clientPeers.addConnection("id", RemoteConnectionData("id", clientSideServer)) }
        }
    }

    @Test
    fun `an unknown method id fails`() {
        // No session is needed: processCall is called directly on the generated handler.
        val handler = echoHandler("") as RemoteCallHandlerImplementor<*>
        assertThrows<IllegalStateException> { runBlocking { handler.processCall("nope", "x") } }
    }

    @Test
    fun `waiting calls resume once connected and a cancelled one leaves the waiting list`() = runBlocking {
        val client = newClient()
        // With no messaging loop running, the call waits until the timeout cancels it, and its
        // continuation must then leave the waiting list.
        assertEquals(null, withTimeoutOrNull(200) { EchoService.clientProxy(client).echo("gone") })
        val waiting = async { EchoService.clientProxy(client).echo("waited") }
        // yield lets the async call run until it suspends in the waiting list.
        yield()
        val waiters = (client._status.value as BidirectionalMessagingStatus.InactiveMessagingStatus).coroutinesAwaitingConnection
        // Only the new call is listed, which shows the timed-out one was removed.
        assertEquals(1, waiters.size)
        // Starting the loop connects and resumes the waiting call.
        withClient(client) { assertEquals("server: waited", waiting.await()) }
    }

    @Test
    fun `without automatic reconnect the next call wakes the suspended loop`() = withClient(newClient(false)) {
        assertEquals("server: one", EchoService.clientProxy(it).echo("one"))
        server.stop()
        // With no automatic reconnect and no caller waiting, the loop suspends after the session
        // ends instead of reconnecting.
        it._status.first { status -> status is BidirectionalMessagingStatus.MessageLoopSuspended }
        server = startServer(port)
        server.start()
        // This call finds the loop suspended, resumes it and waits for the new session.
        assertEquals("server: two", EchoService.clientProxy(it).echo("two"))
    }

    @Test
    fun `with automatic reconnect the loop reconnects and the status follows`() = withClient {
        // Waiting for the first connection means the next false comes from the restart.
        it.connectedStatus.first { connected -> connected }
        restartServer()
        it.connectedStatus.first { connected -> !connected }
        it.connectedStatus.first { connected -> connected }
        assertEquals("server: back", EchoService.clientProxy(it).echo("back"))
    }

    @Test
    fun `a persistent connection block ends with its connection or its caller`() = withClient {
        assertEquals("server: p", it.withPersistentConnection { connection -> EchoService.clientProxy(connection).echo("p") })
        var blockEnded = false
        val blockStarted = CompletableDeferred<Unit>()
        val caller = launch {
            it.withPersistentConnection {
                blockStarted.complete(Unit)
                try { awaitCancellation() } finally { blockEnded = true }
            }
        }
        blockStarted.await()
        // Cancelling the caller cancels and joins the block, so its finally has already run once
        // cancelAndJoin returns.
        caller.cancelAndJoin()
        assertTrue(blockEnded)
        val cutOff = async { it.withPersistentConnection { awaitCancellation() } }
        // yield gives the async a chance to start the block on the current connection.
        yield()
        server.stop()
        // Stopping the server ends that connection, which cancels the block, so await throws
        // CancellationException.
        assertThrows<CancellationException> { cutOff.await() }
    }

    @Test
    fun `a cold flow streams the remote values until completed`() = withClient {
        // The last argument is the callId of this flow's conversation.
        val values = it.requestIncomingColdFlow(
            CountService::class, CountService::count, "CountService", "count_0", 3, Int.serializer(), Int.serializer(), "flow-1"
        )
        // toList ends because the server sends ColdFlowCompleted after the value 3.
        assertEquals(listOf(1, 2, 3), values.toList())
    }

    @Test
    fun `a call waiting for its reply fails when the connection ends`() = withClient {
        // runCatching keeps the failure as a value, so the failing async does not cancel the
        // test's scope.
        val call = async { runCatching { it.call("CountService", "hang_0", 0, Int.serializer(), Int.serializer()) } }
        hangStarted.await()
        server.stop()
        // When the connection's incoming messages end, the waiting conversation is closed with
        // MessagingChannelDisconnectedException.
        assertTrue(call.await().exceptionOrNull() is MessagingChannelDisconnectedException)
    }

    @Test
    fun `the JSON codec reads metadata first and decodes text or binary`() {
        val codec = JsonMessageCodec()
        val metadata = RemotingMessageMetadata(
            Clock.System.now(), RemotingMessageKind.CallRequest("c1", ServiceLocator("users", "find"))
        )
        val message = RemotingMessage("payload", metadata)
        val text = codec.encodeMessage(message, String.serializer())
        // extractMetadata reads the metadata without knowing the payload type.
        assertEquals(metadata, codec.extractMetadata(text))
        val binary = RawMessage.Binary(ByteArrayView.view(text.text.encodeToByteArray()))
        // The same JSON, carried as UTF-8 bytes in a binary message, decodes to an equal message.
        assertEquals(message, codec.decodeMessage(binary, String.serializer()))
        assertEquals("users.find", ServiceLocator("users", "find").toString())
    }
}

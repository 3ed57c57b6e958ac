/*
 * Wraps one Ktor WebSocket session as a messaging connection. Incoming frames become raw messages,
 * raw messages go out as frames, and the session's coroutine scope serves as the connection's
 * scope.
 */
package solteria.remoting.core.common

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.mapNotNull
import solteria.remoting.core.RawMessage
import solteria.util.stdlib.ByteArrayView

/**
 * Adapts a Ktor WebSocket session, of the client or of the server: text frames are
 * RawMessage.Text, binary frames RawMessage.Binary.
 */
class KtorWebSocketConnection(private val session: WebSocketSession) :
    SingleSessionBidirectionalMessagingConnection, CoroutineScope by session {

    /**
     * A fresh random UUID for each wrapper, so every session gets its own id, even on a reconnect
     * to the same peer.
     */
    override val remoteConnectionId = UUID.randomUUID().toString()

    /**
     * consumeAsFlow allows only one collection. Frames other than text and binary, such as ping or
     * close, map to null and are dropped.
     */
    override val incomingMessages = session.incoming.consumeAsFlow().mapNotNull {
        when (it) {
            is Frame.Text -> RawMessage.Text(it.readText())
            is Frame.Binary -> RawMessage.Binary(ByteArrayView.view(it.readBytes()))
            else -> null
        }
    }

    override suspend fun sendMessage(rawMessage: RawMessage) = session.send(
        when (rawMessage) {
            is RawMessage.Text -> Frame.Text(rawMessage.text)
            is RawMessage.Binary -> Frame.Binary(true, rawMessage.byteArrayView.toByteArray())
        }
    )
}

package solteria.remoting.core.codec

import kotlinx.serialization.KSerializer
import solteria.remoting.core.RawMessage
import solteria.remoting.core.RemotingMessage

/**
 * Turns messages into raw messages of type M and back.
 */
interface MessageCodec<M : RawMessage> {

    fun <T> encodeMessage(message: RemotingMessage<T>, payloadSerializer: KSerializer<T>): M

    fun <T> decodeMessage(rawMessage: RawMessage, payloadDeserializer: KSerializer<T>): RemotingMessage<T>
}

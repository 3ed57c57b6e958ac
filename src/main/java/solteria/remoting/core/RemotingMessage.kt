/*
 * Pairs a payload with optional metadata; the serializer factory wraps the payload type's
 * serializer in a RemotingMessageSerializer.
 */
package solteria.remoting.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

data class RemotingMessage<T>(val payload: T, val metadata: RemotingMessageMetadata?) {

    companion object {

        fun <T> serializer(payloadSerializer: KSerializer<T>): KSerializer<RemotingMessage<T>> =
            RemotingMessageSerializer(payloadSerializer)
    }
}

/*
 * Serializes a RemotingMessage as a two-element structure: the payload at index 0, written with a
 * serializer supplied for each payload type, and the optional metadata at index 1. Deserialization
 * takes elements in whatever order the decoder yields them, until DECODE_DONE.
 */
package solteria.remoting.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Writes the payload with the given serializer, and the metadata, which may be null.
 */
class RemotingMessageSerializer<T>(private val payloadSerializer: KSerializer<T>) : KSerializer<RemotingMessage<T>> {

    private val metadataSerializer = RemotingMessageMetadata.serializer()

    override val descriptor = buildClassSerialDescriptor("RemotingMessage", payloadSerializer.descriptor) {
        element("payload", payloadSerializer.descriptor)
        // Marked optional, so input without a metadata element still decodes, leaving metadata
        // null.
        element("metadata", metadataSerializer.descriptor, isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: RemotingMessage<T>) = encoder.encodeStructure(descriptor) {
        encodeSerializableElement(descriptor, 0, payloadSerializer, value.payload)
        encodeNullableSerializableElement(descriptor, 1, metadataSerializer, value.metadata)
    }

    override fun deserialize(decoder: Decoder): RemotingMessage<T> = decoder.decodeStructure(descriptor) {
        var payload: Any? = null
        var metadata: RemotingMessageMetadata? = null
        while (true) {
            // Indices 0 and 1 follow the element order declared in descriptor; any other index is
            // rejected with SerializationException.
            when (val index = decodeElementIndex(descriptor)) {
                0 -> payload = decodeSerializableElement(descriptor, 0, payloadSerializer)
                1 -> metadata = decodeNullableSerializableElement(descriptor, 1, metadataSerializer)
                CompositeDecoder.DECODE_DONE -> break
                else -> throw SerializationException("Unexpected element index: $index")
            }
        }
        // The cast cannot be checked at runtime because T is erased; when index 0 was read,
        // payloadSerializer produced the value.
        @Suppress("UNCHECKED_CAST")
        RemotingMessage(payload as T, metadata)
    }
}

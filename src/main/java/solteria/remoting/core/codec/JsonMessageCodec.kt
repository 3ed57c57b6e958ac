/*
 * Turns remoting messages into JSON text, and back, through the RemotingMessage serializer built
 * for each payload type.
 */
package solteria.remoting.core.codec

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import solteria.remoting.core.RawMessage
import solteria.remoting.core.RemotingMessage

/**
 * Encodes messages as JSON text; binary messages are decoded as UTF-8 JSON.
 */
class JsonMessageCodec(private val json: Json = Json) : MessageCodecWithMetadataPrefetchSupport<RawMessage.Text> {

    override fun <T> encodeMessage(message: RemotingMessage<T>, payloadSerializer: KSerializer<T>) =
        RawMessage.Text(json.encodeToString(RemotingMessage.serializer(payloadSerializer), message))

    override fun <T> decodeMessage(rawMessage: RawMessage, payloadDeserializer: KSerializer<T>) =
        json.decodeFromString(
            RemotingMessage.serializer(payloadDeserializer),
            (rawMessage as? RawMessage.Text ?: RawMessage.Text.of(rawMessage.byteArrayView)).text
        )

    /**
     * The payload is decoded as a JsonElement, which accepts any payload shape. The metadata can
     * therefore be read before the caller knows which serializer the payload needs.
     */
    override fun extractMetadata(rawMessage: RawMessage) = decodeMessage(rawMessage, JsonElement.serializer()).metadata
}

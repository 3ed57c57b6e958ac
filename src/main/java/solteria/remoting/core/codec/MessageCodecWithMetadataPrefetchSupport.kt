package solteria.remoting.core.codec

import solteria.remoting.core.RawMessage
import solteria.remoting.core.RemotingMessageMetadata

interface MessageCodecWithMetadataPrefetchSupport<M : RawMessage> : MessageCodec<M> {

    /**
     * Reads the metadata before the payload's type is known.
     */
    fun extractMetadata(rawMessage: RawMessage): RemotingMessageMetadata?
}

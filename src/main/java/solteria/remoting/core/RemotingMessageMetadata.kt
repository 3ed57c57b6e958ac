/*
 * Serializable message metadata whose timestamp and kind both default to null when left out.
 */
package solteria.remoting.core

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RemotingMessageMetadata(
    val timestamp: Instant? = null,
    val messageKind: RemotingMessageKind? = null,
)

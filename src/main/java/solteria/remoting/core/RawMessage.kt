/*
 * Raw transport message in either text or binary form, both exposing a byte view; text encodes its
 * string to UTF-8 lazily, once, on first access.
 */
package solteria.remoting.core

import solteria.util.stdlib.ByteArrayView

import kotlin.jvm.JvmInline

sealed interface RawMessage {

    val byteArrayView: ByteArrayView

    data class Text(val text: String) : RawMessage {

        override val byteArrayView: ByteArrayView by lazy { ByteArrayView.view(text.encodeToByteArray()) }

        companion object {

            fun of(bytes: ByteArrayView) = Text(ByteArrayView.decodeToString(bytes))
        }
    }

    @JvmInline
    value class Binary(override val byteArrayView: ByteArrayView) : RawMessage {

    }
}

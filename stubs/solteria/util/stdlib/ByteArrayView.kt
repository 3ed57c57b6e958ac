// Stand-in for the maker's utility library (solteria.util.stdlib), which is not published: a
// read-only view of a byte array.
package solteria.util.stdlib

class ByteArrayView private constructor(private val bytes: ByteArray) {

    fun toByteArray(): ByteArray = bytes.copyOf()

    companion object {

        fun view(bytes: ByteArray) = ByteArrayView(bytes)

        fun decodeToString(view: ByteArrayView) = view.bytes.decodeToString()
    }
}

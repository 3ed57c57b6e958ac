// Stand-in for the maker's logging SPI (solteria.logging.spi), which is not published: builds the
// message text.
package solteria.logging.spi

interface LogMessageBuilder {

    /**
     * Joins two values into the message text.
     */
    operator fun Any?.div(other: Any?): Any = "$this$other"

    fun named(name: String, value: Any?): Any = "$name=$value"

    companion object : LogMessageBuilder
}

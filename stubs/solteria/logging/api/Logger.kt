// Stand-in for the maker's logging API (solteria.logging.api), which is not published: debug is
// java.util.logging's FINE, trace its FINEST; the message is built only when that level is logged.
package solteria.logging.api

import java.util.logging.Level
import solteria.logging.spi.LogMessageBuilder

class Logger(private val delegate: java.util.logging.Logger) {

    fun debug(cause: Throwable? = null, message: LogMessageBuilder.() -> Any?) = log(Level.FINE, cause, message)

    fun trace(cause: Throwable? = null, message: LogMessageBuilder.() -> Any?) = log(Level.FINEST, cause, message)

    private fun log(level: Level, cause: Throwable?, message: LogMessageBuilder.() -> Any?) {
        if (delegate.isLoggable(level)) delegate.log(level, LogMessageBuilder.message().toString(), cause)
    }
}

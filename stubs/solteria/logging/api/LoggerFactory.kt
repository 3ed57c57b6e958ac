// Stand-in for the maker's logging API (solteria.logging.api), which is not published: loggers
// hand on to java.util.logging.
package solteria.logging.api

interface LoggerFactory {

    fun getLogger(name: String): Logger

    /**
     * The default factory.
     */
    companion object : LoggerFactory {

        override fun getLogger(name: String): Logger = Logger(java.util.logging.Logger.getLogger(name))

        /**
         * Names the logger after the calling class.
         */
        fun LoggerFactory.getLogger(): Logger = getLogger(Throwable().stackTrace[1].className)
    }
}

package xyz.solteria.remoting.api

/**
 * Marks a service interface whose client proxy and call handler are generated.
 */
@Target(AnnotationTarget.CLASS)
annotation class SupportsRemoting

package xyz.solteria.remoting.api.internal

/**
 * Serves the remote calls of service T.
 */
interface RemoteCallHandler<T>

package xyz.solteria.remoting.api.internal

interface RemoteCallHandlerImplementor<T> : RemoteCallHandler<T> {

    val serviceId: String

    val methodDescriptors: Map<String, RemotingMethodDescriptor>

    /**
     * Returns the method's result; for a RemotingMethodDescriptor.ColdFlow method, its Flow.
     */
    suspend fun processCall(methodId: String, parameter: Any): Any?
}

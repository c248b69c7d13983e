package fleet.java.common

/**
 * Holds only the handler. The interface declares properties and no remote methods.
 */
class HotswapRequestSharedNotificationEntityClientStub(val invocationHandler: suspend (methodName: String, args: Array<Any>) -> Any?) : HotswapRequestSharedNotificationEntity

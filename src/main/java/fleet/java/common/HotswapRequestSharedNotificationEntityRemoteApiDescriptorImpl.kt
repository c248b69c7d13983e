/*
 * Registers the hotswap request entity with the RPC layer under its fully qualified name. The
 * entity exposes no remote methods, so call and getSignature throw for any name, and clientStub
 * returns a stub whose properties hold no state.
 */
package fleet.java.common

import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RpcSignature

public object HotswapRequestSharedNotificationEntityRemoteApiDescriptorImpl : RemoteApiDescriptor<HotswapRequestSharedNotificationEntity> {
    override val apiFqn: String
        get() = "fleet.java.common.HotswapRequestSharedNotificationEntity"
    override fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): HotswapRequestSharedNotificationEntity = HotswapRequestSharedNotificationEntityClientStub(invocationHandler)

    override suspend fun call(impl: HotswapRequestSharedNotificationEntity, methodName: String, args: Array<Any?>): Any? = when (methodName) {
        else -> error("fleet.java.common.HotswapRequestSharedNotificationEntity does not have method ${methodName}")
    }

    override fun getSignature(methodName: String): RpcSignature = when (methodName) {
        else -> error("fleet.java.common.HotswapRequestSharedNotificationEntity does not have method ${methodName}")
    }
}

// Stand-in for the platform's RPC layer: the descriptor types that generated descriptors implement.
package fleet.rpc

import kotlinx.serialization.KSerializer

annotation class Rpc

interface RemoteApiDescriptor<T : Any> {
  val apiFqn: String
  fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): T
  suspend fun call(impl: T, methodName: String, args: Array<Any?>): Any?
  fun getSignature(methodName: String): RpcSignature
}

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnKind: RemoteKind)

class ParameterDescriptor(val name: String, val kind: RemoteKind)

sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
  class Flow(val elementKind: RemoteKind, val nullable: Boolean) : RemoteKind()
}

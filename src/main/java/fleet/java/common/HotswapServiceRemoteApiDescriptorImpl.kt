/*
 * Describes the hotswap remote API for the RPC layer. getSignature gives each method's parameter
 * names and kotlinx serializers. call dispatches an incoming invocation by method name to a real
 * HotswapService. clientStub wraps an invocation handler into a caller-side HotswapService. Method
 * names and argument positions must agree across all three members.
 */
package fleet.java.common

import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.java.protocol.HotswapError
import fleet.java.protocol.HotswapNotification
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

object HotswapServiceRemoteApiDescriptorImpl : RemoteApiDescriptor<HotswapService> {
  override val apiFqn: String
    get() = "fleet.java.common.HotswapService"

  override fun getSignature(methodName: String): RpcSignature {
    return when (methodName) {
      "reloadChangedClasses" -> {
        // Descriptor order fixes argument positions: call reads projectId from args[0] and the
        // nullable map of generatedPaths from args[1].
        val parameterDescriptors = arrayOf(
          ParameterDescriptor("projectId", RemoteKind.Data(ProjectRootId.serializer())),
          ParameterDescriptor("generatedPaths", RemoteKind.Data(MapSerializer(String.serializer(), SetSerializer(String.serializer())).nullable))
        )
        RpcSignature(
          "reloadChangedClasses",
          parameterDescriptors,
          RemoteKind.Data(RpcResult.serializer(Unit.serializer(), HotswapError.serializer())),
        )
      }
      "subscribeToNotifications" -> {
        val parameterDescriptors = arrayOf<ParameterDescriptor>()
        // Takes no parameters and returns a stream of HotswapNotification values rather than a
        // single value.
        RpcSignature(
          "subscribeToNotifications",
          parameterDescriptors,
          RemoteKind.Flow(RemoteKind.Data(HotswapNotification.serializer()), false),
        )
      }
      else -> error("fleet.java.common.HotswapService does not have method $methodName")
    }
  }

  /**
   * Unknown names throw IllegalStateException, as in getSignature. The casts are unchecked, so
   * args must already be deserialized to these types.
   */
  override suspend fun call(impl: HotswapService, methodName: String, args: Array<Any?>): Any? {
    when (methodName) {
      "reloadChangedClasses" -> {
        return impl.reloadChangedClasses(args[0] as ProjectRootId, args[1] as Map<String, Set<String>>?)
      }
      "subscribeToNotifications" -> {
        return impl.subscribeToNotifications()
      }
      else -> error("fleet.java.common.HotswapService does not have method $methodName")
    }
  }

  override fun clientStub(invocationHandler: suspend (String, Array<Any?>) -> Any?): HotswapService {
    return HotswapServiceClientStub(invocationHandler)
  }
}

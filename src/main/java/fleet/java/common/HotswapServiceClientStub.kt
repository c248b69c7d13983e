/*
 * Implements HotswapService by passing each call to the invocation handler as its name and
 * arguments and casting the handler's answer to the declared type. RpcTest wires it to the backend
 * entity through the descriptor.
 */
package fleet.java.common

import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.java.protocol.HotswapError
import fleet.java.protocol.HotswapNotification
import kotlinx.coroutines.flow.Flow

/**
 * Each method forwards its name and arguments, in declaration order, to invocationHandler.
 */
public class HotswapServiceClientStub(
  val invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?,
) : HotswapService {
  /**
   * A null generatedPaths is forwarded as null; RpcTest shows the backend then records a null
   * reload.
   */
  public override suspend fun reloadChangedClasses(projectId: ProjectRootId, generatedPaths: Map<String, Set<String>>?): RpcResult<Unit, HotswapError> =
      invocationHandler("reloadChangedClasses", arrayOf(projectId, generatedPaths)) as RpcResult<Unit, HotswapError>

  /**
   * No arguments are sent, and the Flow is whatever object the handler returns.
   */
  public override suspend fun subscribeToNotifications(): Flow<HotswapNotification> =
      invocationHandler("subscribeToNotifications", arrayOf()) as Flow<HotswapNotification>
}

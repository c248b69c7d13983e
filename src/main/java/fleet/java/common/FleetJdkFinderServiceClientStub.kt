/*
 * Implements FleetJdkFinderService by handing every call to one invocation handler as a method
 * name and argument array, then casting whatever comes back to the declared result type. It holds
 * no state besides the handler.
 */
package fleet.java.common

import fleet.api.FileAddress
import fleet.java.protocol.JavaHomeAndName
import fleet.toolchain.protocol.ToolchainDescription

/**
 * Each method forwards its name and arguments, in declaration order, to invocationHandler.
 */
public class FleetJdkFinderServiceClientStub(
  val invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?,
) : FleetJdkFinderService {
  /**
   * The cast is unchecked on the element type, so a list of other items fails only when an element
   * is used.
   */
  public override suspend fun detectJdkPaths(fileAddress: FileAddress): List<ToolchainDescription> =
      invocationHandler("detectJdkPaths", arrayOf(fileAddress)) as List<ToolchainDescription>

  public override suspend fun javaHomesToRuntimes(javaHomes: List<JavaHomeAndName>): List<ToolchainDescription> =
      invocationHandler("javaHomesToRuntimes", arrayOf(javaHomes)) as List<ToolchainDescription>
}

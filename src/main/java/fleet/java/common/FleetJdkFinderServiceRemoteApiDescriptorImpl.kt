/*
 * Connects FleetJdkFinderService to a string-keyed RPC layer. clientStub turns a suspend
 * invocation handler into a caller-side proxy, call sends an incoming method name and positional
 * argument array to a real implementation, and getSignature gives the serializers for each
 * method's arguments and result. detectJdkPaths and javaHomesToRuntimes are the only names
 * handled, and they must match in both call and getSignature; any other name makes both throw via
 * error.
 */
package fleet.java.common

import fleet.api.FileAddress
import fleet.java.protocol.JavaHomeAndName
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import fleet.toolchain.protocol.ToolchainDescription

import kotlinx.serialization.builtins.ListSerializer

public object FleetJdkFinderServiceRemoteApiDescriptorImpl : RemoteApiDescriptor<FleetJdkFinderService> {
    override val apiFqn: String
        get() = "fleet.java.common.FleetJdkFinderService"
    override fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): FleetJdkFinderService = FleetJdkFinderServiceClientStub(invocationHandler)

    /**
     * Arguments are positional and cast with no further checks. For the List parameter the element
     * type is erased, so only List itself is verified here.
     */
    override suspend fun call(impl: FleetJdkFinderService, methodName: String, args: Array<Any?>): Any? = when (methodName) {
        "detectJdkPaths" -> impl.detectJdkPaths(args[0] as FileAddress)
        "javaHomesToRuntimes" -> impl.javaHomesToRuntimes(args[0] as List<JavaHomeAndName>)
        else -> error("fleet.java.common.FleetJdkFinderService does not have method ${methodName}")
    }

    override fun getSignature(methodName: String): RpcSignature = when (methodName) {
        "detectJdkPaths" -> RpcSignature(methodName = "detectJdkPaths", parameters = arrayOf(ParameterDescriptor(name = "fileAddress", kind = RemoteKind.Data(FileAddress.serializer()))), returnKind = RemoteKind.Data(ListSerializer(ToolchainDescription.serializer())))
        "javaHomesToRuntimes" -> RpcSignature(methodName = "javaHomesToRuntimes", parameters = arrayOf(ParameterDescriptor(name = "javaHomes", kind = RemoteKind.Data(ListSerializer(JavaHomeAndName.serializer())))), returnKind = RemoteKind.Data(ListSerializer(ToolchainDescription.serializer())))
        else -> error("fleet.java.common.FleetJdkFinderService does not have method ${methodName}")
    }
}

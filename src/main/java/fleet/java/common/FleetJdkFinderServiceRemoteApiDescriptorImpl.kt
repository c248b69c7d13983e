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
    /**
     * Must equal the fully qualified name of FleetJdkFinderService.
     */
    override val apiFqn: String
        get() = "fleet.java.common.FleetJdkFinderService"
    /**
     * The stub sends every call through invocationHandler.
     */
    override fun clientStub(invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?): FleetJdkFinderService = fleet.java.common.FleetJdkFinderServiceClientStub(invocationHandler)

    /**
     * Arguments are cast by position, so their order must match the parameter order in
     * getSignature. An unknown method name throws IllegalStateException from error().
     */
    override suspend fun call(impl: FleetJdkFinderService, methodName: String, args: Array<Any?>): Any? = when (methodName) {
        "detectJdkPaths" -> impl.detectJdkPaths(args.get(0) as fleet.api.FileAddress)
        "javaHomesToRuntimes" -> impl.javaHomesToRuntimes(args.get(0) as kotlin.collections.List<fleet.java.protocol.JavaHomeAndName>)
        else -> error("fleet.java.common.FleetJdkFinderService does not have method ${methodName}")
    }

    /**
     * Must list the same method names as call. Both methods return a list of ToolchainDescription.
     */
    override fun getSignature(methodName: String): RpcSignature = when (methodName) {
        "detectJdkPaths" -> RpcSignature(methodName = "detectJdkPaths", parameters = arrayOf(ParameterDescriptor(name = "fileAddress", kind = RemoteKind.Data(fleet.api.FileAddress.serializer()))), returnKind = RemoteKind.Data(ListSerializer(fleet.toolchain.protocol.ToolchainDescription.serializer())))
        "javaHomesToRuntimes" -> RpcSignature(methodName = "javaHomesToRuntimes", parameters = arrayOf(ParameterDescriptor(name = "javaHomes", kind = RemoteKind.Data(ListSerializer(fleet.java.protocol.JavaHomeAndName.serializer())))), returnKind = RemoteKind.Data(ListSerializer(fleet.toolchain.protocol.ToolchainDescription.serializer())))
        else -> error("fleet.java.common.FleetJdkFinderService does not have method ${methodName}")
    }
}

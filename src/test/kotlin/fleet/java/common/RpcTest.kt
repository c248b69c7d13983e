/*
 * Exercises the generated remote-API descriptors and client stubs. The loopback helper builds a
 * client stub whose handler looks up the method's signature, sends each argument through JSON with
 * its parameter's serializer and calls the real service entity through the descriptor, so a call
 * makes the same round trip it would across the platform's RPC. Other tests check the error an
 * unknown method name raises in getSignature and call. The last test drives hand-built JpsService
 * and JvmProjectModelService stubs with a recording handler to show each call is passed on in
 * order and its answer returned unchanged.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.byEntityType
import example.startHost
import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.java.protocol.ClasspathEntry
import fleet.java.protocol.HotswapNotification
import fleet.java.protocol.JavaHomeAndName
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsSdk
import fleet.java.protocol.JvmProject
import fleet.java.protocol.JvmSourceSetId
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.reflect.KClass
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class RpcTest {
  /** A client stub whose calls reach [impl] as the platform carries them: each argument through JSON by its signature. */
  @Suppress("UNCHECKED_CAST")
  private fun <T : Any> loopback(descriptor: RemoteApiDescriptor<T>, impl: T): T = descriptor.clientStub { name, args ->
    val parameters = descriptor.getSignature(name).parameters
    // The stub must send exactly one argument per declared parameter.
    assertEquals(parameters.size, args.size)
    // call dispatches the method by name onto impl with the round-tripped arguments, so a type
    // that cannot be serialized fails here.
    descriptor.call(impl, name, Array(args.size) {
      // Only Data parameters are expected; any other kind fails this cast with ClassCastException.
      val serializer = (parameters[it].kind as RemoteKind.Data).serializer as KSerializer<Any?>
      // Encoding to a JSON string and decoding back checks that each argument survives its
      // declared serializer.
      Json.decodeFromString(serializer, Json.encodeToString(serializer, args[it]))
    })
  }

  @Test
  fun `hotswap calls reach the backend through the descriptor`() {
    val host = startHost(projectRoots = listOf(createTempDirectory()))
    val root = host.roots.single().id
    // The descriptor's client stub is the generated HotswapServiceClientStub, wired through
    // loopback to the service entity registered at startup.
    val stub = assertIs<HotswapServiceClientStub>(loopback(HotswapServiceRemoteApiDescriptorImpl, byEntityType(HotswapService::class).single()))
    runBlocking(host.kernel) {
      assertEquals(RpcResult.Success(Unit), stub.reloadChangedClasses(root, mapOf("/out" to setOf("A.class"))))
      // The first notification reports the root and the class names just reloaded.
      assertEquals(HotswapNotification(root, setOf("A.class")), stub.subscribeToNotifications().first())
      // A null generatedPaths still reaches the backend and is recorded below as a null reload.
      stub.reloadChangedClasses(root, null)
    }
    assertEquals(listOf(mapOf("/out" to setOf("A.class")), null), host.hotswap.reloads.map { it.second })
  }

  @Test
  fun `JDK finder calls reach the backend through the descriptor`() {
    val host = startHost(jdkFinder = true)
    // jdk-21 has bin/java and a release file, while docs has only an empty bin folder, so
    // detectJdkPaths is expected to report jdk-21 alone, named from its JAVA_VERSION.
    val folder = createTempDirectory().apply {
      resolve("jdk-21/bin").createDirectories().resolve("java").createFile()
      resolve("jdk-21/release").writeText("JAVA_VERSION=\"21\"")
      resolve("docs/bin").createDirectories()
    }
    val jdk = host.address(folder.resolve("jdk-21"))
    val stub = assertIs<FleetJdkFinderServiceClientStub>(loopback(FleetJdkFinderServiceRemoteApiDescriptorImpl, byEntityType(FleetJdkFinderService::class).single()))
    runBlocking(host.kernel) {
      assertEquals(listOf(ToolchainDescription(jdk, "21", emptyMap())), stub.detectJdkPaths(host.address(folder)))
      // The unnamed home takes its name from the release version, and the named one keeps "mine".
      assertEquals(listOf("21", "mine"), stub.javaHomesToRuntimes(listOf(JavaHomeAndName(jdk, null, true), JavaHomeAndName(jdk, "mine", false))).map { it.toolchainName })
    }
  }

  /**
   * Both getSignature and call must reject an unknown name with the same message, built from the
   * API's qualified name.
   */
  private fun <T : Any> assertUnknownMethodFails(descriptor: RemoteApiDescriptor<T>, api: KClass<T>) {
    val message = "${api.qualifiedName} does not have method foo"
    assertEquals(message, assertFailsWith<IllegalStateException> { descriptor.getSignature("foo") }.message)
    // The handler errors if reached, so the failure has to come from descriptor.call itself.
    val stub = descriptor.clientStub { _, _ -> error("not called") }
    assertEquals(message, assertFailsWith<IllegalStateException> { runBlocking { descriptor.call(stub, "foo", arrayOf(null)) } }.message)
  }

  @Test
  fun `unknown method names fail with the code's message`() {
    assertUnknownMethodFails(HotswapServiceRemoteApiDescriptorImpl, HotswapService::class)
    assertUnknownMethodFails(FleetJdkFinderServiceRemoteApiDescriptorImpl, FleetJdkFinderService::class)
    assertUnknownMethodFails(HotswapRequestSharedNotificationEntityRemoteApiDescriptorImpl, HotswapRequestSharedNotificationEntity::class)
    // The notification entity's descriptor still builds its client stub.
    assertIs<HotswapRequestSharedNotificationEntityClientStub>(HotswapRequestSharedNotificationEntityRemoteApiDescriptorImpl.clientStub { _, _ -> null })
    // generatedPaths, read as a property of the entity in HotswapTest, has no signature here.
    assertFailsWith<IllegalStateException> { HotswapRequestSharedNotificationEntityRemoteApiDescriptorImpl.getSignature("generatedPaths") }
  }

  @Test
  fun `client stubs pass each call on with its arguments in order and return the answer`() {
    val root = ProjectRootId(UID.random())
    val file = FileAddress(ProtocolPath("/p/Main.java"), "h")
    val test = TeamCityAttributes(mapOf("name" to "t"))
    val task = RunTask("tests")
    // An unbuffered channel, only passed along; nothing is sent or received on it.
    val channel = Channel<String>()
    // Canned answers by method name; methods missing here, such as clearJpsCache and
    // prepareForBuild, get RpcResult.Success(Unit) from the handler.
    val answers = mapOf("findTestLocation" to Location(file, 1), "findTestRunTasks" to mapOf(task to setOf(UID("t"))),
                        "getCompilerProcessAdditionalClasspathEntries" to listOf("cp"), "getCompilerProcessAdditionalVmOptions" to listOf("-ea"),
                        "getExternalProjectConfigurationPath" to ProtocolPath("/ext"), "getProjectDataStoragePath" to ProtocolPath("/data"),
                        "getSdkTable" to listOf(JpsSdk("17", "/jdk")), "isDotIdeaExternalStorageEnabled" to true, "updateAdhocProject" to Unit,
                        "getAvailableProjects" to listOf(JvmProject(root)), "getSourceSetCompileClasspath" to emptyFlow<ClasspathEntry>(),
                        "getSourceSetRuntimeClasspath" to emptyFlow<FileAddress>())
    val calls = mutableListOf<Pair<String, List<Any?>>>()
    // Records each call as its name and argument list before answering, so both stubs share one
    // log.
    val handler: suspend (String, Array<Any?>) -> Any? = { name, args -> calls += name to args.toList(); answers[name] ?: RpcResult.Success(Unit) }
    val jps = JpsServiceClientStub(handler)
    val model = JvmProjectModelServiceClientStub(handler)
    val main = JvmSourceSetId("main")
    val got = runBlocking {
      listOf(jps.findTestLocation(null, test), jps.findTestRunTasks(root, task, mapOf(UID("t") to test)), jps.clearJpsCache(root),
             jps.getCompilerProcessAdditionalClasspathEntries(root, JpsBuildRunTask("b"), mapOf("k" to "v")), jps.getCompilerProcessAdditionalVmOptions(root),
             jps.getExternalProjectConfigurationPath(root), jps.getProjectDataStoragePath(root), jps.getSdkTable(root),
             jps.isDotIdeaExternalStorageEnabled(root), jps.prepareForBuild(root), jps.startSearchingForTests(root, "s"),
             jps.updateAdhocProject(root, file), model.getAvailableProjects(), model.getSourceSetCompileClasspath(root, main, true),
             model.getSourceSetRuntimeClasspath(root, main, false, channel))
    }
    // getAvailableProjects takes no arguments, so its entry holds an empty list.
    assertEquals(listOf("findTestLocation" to listOf(null, test), "findTestRunTasks" to listOf(root, task, mapOf(UID("t") to test)),
                        "clearJpsCache" to listOf(root), "getCompilerProcessAdditionalClasspathEntries" to listOf(root, JpsBuildRunTask("b"), mapOf("k" to "v")),
                        "getCompilerProcessAdditionalVmOptions" to listOf(root), "getExternalProjectConfigurationPath" to listOf(root),
                        "getProjectDataStoragePath" to listOf(root), "getSdkTable" to listOf(root), "isDotIdeaExternalStorageEnabled" to listOf(root),
                        "prepareForBuild" to listOf(root), "startSearchingForTests" to listOf(root, "s"), "updateAdhocProject" to listOf(root, file),
                        "getAvailableProjects" to emptyList(), "getSourceSetCompileClasspath" to listOf(root, main, true),
                        "getSourceSetRuntimeClasspath" to listOf(root, main, false, channel)), calls)
    // Each result must equal the handler's answer for that call, cast by the stub to the declared
    // type.
    assertEquals(calls.map { answers[it.first] ?: RpcResult.Success(Unit) }, got)
  }
}

/*
 * Checks that every JpsService call made through the entity registered at startup reaches the
 * host's JPS backend with its arguments unchanged and that each answer comes back. The recorded
 * calls are compared in order first, then the answers, which depend on the temporary project
 * directory, the Test.java location hint and the running JVM's java.home.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.byEntityType
import example.startHost
import fleet.api.Location
import fleet.api.RpcResult
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsSdk
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.util.UID
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class JpsServiceTest {
  @Test
  fun `each build-server call goes through the JpsService entity to the backend and back`() {
    val dir = createTempDirectory()
    val host = startHost(projectRoots = listOf(dir))
    val root = host.roots.single().id
    // assertIs also fails the test unless the stored entity is the generated implementation.
    val jps = assertIs<JpsServiceGeneratedImpl>(byEntityType(JpsService::class).single())
    // The entity names the JpsApi protocol, belongs to the host's provider and carries a uid 36
    // characters long.
    assertEquals(listOf("fleet.java.protocol.JpsApi", host.provider, 36), listOf(jps.api, jps.provider, jps.uid.id.length))
    // These attributes feed findTestLocation and findTestRunTasks; the expected location and task
    // name below come from them.
    val test = TeamCityAttributes(mapOf("name" to "testAdd", "locationHint" to "Test.java", "line" to "3"))
    val uid = UID.random()
    val task = JpsBuildRunTask("build")
    val file = host.address(dir.resolve("Main.java"))
    val answers = runBlocking(host.kernel) {
      listOf(jps.prepareForBuild(root), jps.getProjectDataStoragePath(root), jps.isDotIdeaExternalStorageEnabled(root),
             jps.getExternalProjectConfigurationPath(root), jps.getSdkTable(root), jps.getCompilerProcessAdditionalVmOptions(root),
             jps.getCompilerProcessAdditionalClasspathEntries(root, task, mapOf("kind" to "full")), jps.startSearchingForTests(root, "search"),
             jps.findTestLocation(null, test), jps.findTestRunTasks(root, RunTask("tests"), mapOf(uid to test)),
             jps.updateAdhocProject(root, file), jps.clearJpsCache(root))
    }
    // host.jps.calls logs each backend call as its method name and argument list, so this order
    // must match the calls above, including the null root passed to findTestLocation.
    assertEquals(listOf("prepareForBuild" to listOf(root), "getProjectDataStoragePath" to listOf(root), "isDotIdeaExternalStorageEnabled" to listOf(root),
                        "getExternalProjectConfigurationPath" to listOf(root), "getSdkTable" to listOf(root),
                        "getCompilerProcessAdditionalVmOptions" to listOf(root),
                        "getCompilerProcessAdditionalClasspathEntries" to listOf(root, task, mapOf("kind" to "full")),
                        "startSearchingForTests" to listOf(root, "search"), "findTestLocation" to listOf(null, test),
                        "findTestRunTasks" to listOf(root, RunTask("tests"), mapOf(uid to test)), "updateAdhocProject" to listOf(root, file),
                        "clearJpsCache" to listOf(root)), host.jps.calls)
    val success = RpcResult.Success(Unit)
    assertEquals(listOf(success, false, listOf("-Djps.project.root=$dir"), listOf(answers[1].toString() + "/build"), success,
                        Location(host.address(Path.of("Test.java")), 3),
                        mapOf(RunTask("tests > testAdd") to setOf(uid)), Unit, success),
                 answers.slice(listOf(0, 2, 5, 6, 7, 8, 9, 10, 11)))
    // The external project configuration path is null.
    assertNull(answers[3])
    // The single SDK points at the JVM running the test; the cast is needed because answers holds
    // Any values.
    assertEquals(System.getProperty("java.home"), (answers[4] as List<JpsSdk>).single().homePath)
  }
}

/*
 * Runs getRuntimeClasspathFromBackend against a temporary project with class folders and a lib
 * folder, registered as a project root. Entries come back as path strings and the backend's
 * messages arrive on the given channel prefixed with the source set name. ForeignEntries, swapped
 * into the kernel's backends, shows that entries on another host are dropped. A host whose roots
 * do not hold the directory, or ignore it, gives null.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.apiName
import example.startHost
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.java.protocol.JvmSourceSetId
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import standin.Host
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ClasspathTest {
  private val project = createTempDirectory().apply {
    // notes.txt sits in lib beside the jars, and the expected lists never include it.
    listOf("target/classes", "target/test-classes", "lib").forEach { resolve(it).createDirectories() }
    listOf("lib/b.jar", "lib/a.jar", "lib/notes.txt").forEach { resolve(it).createFile() }
  }

  private fun classpath(host: Host, dir: Path, includeTests: Boolean, output: SendChannel<Blob>? = null) =
    runBlocking(host.kernel) { getRuntimeClasspathFromBackend(host.address(dir), JvmSourceSetId("main"), includeTests, output) }

  @Test
  fun `the runtime classpath and its messages come from the backend`() {
    val host = startHost(projectRoots = listOf(project))
    val output = Channel<Blob>(Channel.UNLIMITED)
    // a.jar is expected before b.jar although b.jar was created first.
    val expected = listOf("target/classes", "target/test-classes", "lib/a.jar", "lib/b.jar").map { project.resolve(it).toString() }
    // src was never created, yet it still resolves through the project root that holds it.
    assertEquals(expected, classpath(host, project.resolve("src"), true, output))
    output.close()
    assertEquals(expected.map { "main: $it" }, runBlocking { output.toList().map { it.bytes.decodeToString() } })
    // Without tests only target/test-classes, expected[1], is left out.
    assertEquals(expected - expected[1], classpath(host, project, false))
  }

  @Test
  fun `entries on another host are dropped`() {
    val host = startHost(projectRoots = listOf(project))
    // Replaces the backend registered under the project-model service's API name, so the next call
    // reaches ForeignEntries.
    host.kernel.db.backends[apiName(JvmProjectModelService::class)] = ForeignEntries(host.address(project.resolve("lib/a.jar")))
    assertEquals(listOf(project.resolve("lib/a.jar").toString()), classpath(host, project, false))
  }

  @Test
  fun `no classpath without a non-ignored root that holds the directory`() {
    // The only root is lib, which does not hold the project directory.
    assertNull(classpath(startHost(projectRoots = listOf(project.resolve("lib"))), project, false))
    assertNull(classpath(startHost(ignoredRoots = listOf(project)), project, false))
  }
}

/** A project-model backend that answers one entry on another host beside a local one. */
class ForeignEntries(private val local: FileAddress) {
  suspend fun getSourceSetRuntimeClasspath(projectId: ProjectRootId, sourceSetId: JvmSourceSetId, includeTests: Boolean,
                                           messageChannel: SendChannel<String>): Flow<FileAddress> {
    // The channel is closed without a message, so the caller gets none.
    messageChannel.close()
    return flowOf(FileAddress(ProtocolPath("/elsewhere/a.jar"), "elsewhere"), local)
  }
}

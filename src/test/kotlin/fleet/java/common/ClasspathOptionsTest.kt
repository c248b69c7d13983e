/*
 * Checks how addToCp and removeFromCp rewrite JVM options, using a host without project roots and
 * one temporary working directory against which relative arg files are resolved. addToCp merges
 * new entries ahead of an existing -cp or -classpath value or appends a flag, and writes arg-file
 * changes into a copy of a relative file; removeFromCp drops entries and the flag once none
 * remain.
 */
package fleet.java.common

import example.startHost
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class ClasspathOptionsTest {
  private val host = startHost()
  private val workDir = createTempDirectory()

  private fun addToCp(options: List<String>, classpath: String, useModulePath: Boolean = false) =
    runBlocking(host.kernel) { addToCp(options, classpath, host.address(workDir), useModulePath) }

  /**
   * Reads the lines of the single arg file among the options, with the leading "@" dropped to get
   * its path.
   */
  private fun argFileLines(options: List<String>) = Path.of(options.single { it.startsWith("@") }.drop(1)).readLines()

  @Test
  fun `addToCp merges new entries in front of the classpath on the command line, else appends -cp or --module-path`() {
    // Worked case: b:c merged in front of a:b keeps the duplicate b once, giving b:c:a.
    assertEquals(listOf("@args", "-classpath", "b:c:a", "Main"), addToCp(listOf("@args", "-classpath", "a:b", "Main"), "b:c"))
    assertEquals(listOf("Main", "-cp", "b:c"), addToCp(listOf("Main"), "b:c"))
    assertEquals(listOf("Main", "--module-path", "b:c"), addToCp(listOf("Main"), "b:c", useModulePath = true))
  }

  @Test
  fun `addToCp adds the classpath or module path to a copy of a relative arg file`() {
    workDir.resolve("args").writeText("-Xmx1g\nMain")
    val options = addToCp(listOf("-ea", "@args"), "x")
    assertEquals("-ea", options[0])
    assertEquals(listOf("-Xmx1g", "Main", "-classpath", "x"), argFileLines(options))
    // The copy lies outside the working directory, and the next line checks that the original text
    // is untouched.
    assertNotEquals(workDir, Path.of(options[1].drop(1)).parent)
    assertEquals("-Xmx1g\nMain", workDir.resolve("args").readText())
    assertEquals(listOf("-Xmx1g", "Main", "--module-path", "x"), argFileLines(addToCp(listOf("@args"), "x", useModulePath = true)))
  }

  @Test
  fun `addToCp merges into the classpath of an absolute arg file`() {
    val argFile = createTempDirectory().resolve("args").apply { writeText("-cp\na:b\nMain") }
    // Worked case: c:b in front of -cp a:b gives c:b:a, with the flag and value on their own
    // lines.
    assertEquals(listOf("-cp", "c:b:a", "Main"), argFileLines(addToCp(listOf("@$argFile"), "c:b")))
  }

  @Test
  fun `removeFromCp drops entries, and the flag when none remain`() {
    assertEquals(listOf("-cp", "a:c", "Main"), removeFromCp(listOf("-cp", "a:b:c", "Main"), listOf("b"), ":"))
    assertEquals(listOf("Main"), removeFromCp(listOf("-classpath", "a:b", "Main"), listOf("a", "b"), ":"))
    // An empty removal list leaves the options as they are.
    assertEquals(listOf("-cp", "a"), removeFromCp(listOf("-cp", "a"), emptyList(), ":"))
  }
}

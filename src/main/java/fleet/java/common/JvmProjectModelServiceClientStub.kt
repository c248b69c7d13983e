/*
 * Client side of the JVM project model service. Every call is forwarded to the supplied handler
 * with the method name and arguments, and the result is cast back.
 */
package fleet.java.common

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.java.protocol.ClasspathEntry
import fleet.java.protocol.JvmProject
import fleet.java.protocol.JvmSourceSetId
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

/**
 * The handler must return a value of the declared type. The casts check only the raw List or Flow
 * type, not the element types.
 */
public class JvmProjectModelServiceClientStub(public val invocationHandler: suspend (
  methodName: String,
  args: Array<Any?>,
) -> Any?) : JvmProjectModelService {
  public override suspend fun getAvailableProjects(): List<JvmProject> =
      invocationHandler("getAvailableProjects", arrayOf()) as List<JvmProject>

  public override suspend fun getSourceSetCompileClasspath(
    projectId: ProjectRootId,
    sourceSetId: JvmSourceSetId,
    includeTests: Boolean,
  ): Flow<ClasspathEntry> =
      invocationHandler("getSourceSetCompileClasspath", arrayOf(projectId,sourceSetId,includeTests)) as Flow<ClasspathEntry>

  /**
   * messageChannel is passed through as an ordinary argument, like the other parameters.
   */
  public override suspend fun getSourceSetRuntimeClasspath(
    projectId: ProjectRootId,
    sourceSetId: JvmSourceSetId,
    includeTests: Boolean,
    messageChannel: SendChannel<String>,
  ): Flow<FileAddress> =
      invocationHandler("getSourceSetRuntimeClasspath", arrayOf(projectId,sourceSetId,includeTests,messageChannel)) as Flow<FileAddress>
}

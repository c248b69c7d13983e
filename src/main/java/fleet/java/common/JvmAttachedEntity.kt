/*
 * Declares the shared entity that links a debug session to its run node, with a flag for attaching
 * automatically.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.CascadeDelete
import com.jetbrains.rhizomedb.CascadeDeleteBy
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.SharedEntity

/**
 * Deletion is tied to the run node in both directions and to the session in one direction.
 */
public interface JvmAttachedEntity : SharedEntity {
  @CascadeDelete
  @CascadeDeleteBy
  public var runNodeEntity: RunNodeEntity

  @CascadeDeleteBy
  public var session: DebugSessionEntity

  public var autoAttach: Boolean
}

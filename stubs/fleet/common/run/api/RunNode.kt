// Stand-in for the platform's run nodes.
package fleet.common.run.api

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.SharedEntity

interface RunNodeEntity : SharedEntity {
  var name: String
}

fun ChangeScope.RunNodeEntity(name: String): RunNodeEntity = new(RunNodeEntity::class) { this.name = name }

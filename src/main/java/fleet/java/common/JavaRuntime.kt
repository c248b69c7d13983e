/*
 * Serializable Java runtime entry: a path the schema marks as an absolute existing directory, plus
 * an optional name that defaults to null.
 */
package fleet.java.common

import fleet.schema.protocol.AbsoluteExistingDirectoryPathKind
import fleet.schema.protocol.Schema

import kotlinx.serialization.Serializable

@Serializable
data class JavaRuntime(@Schema.DataKind(kind = AbsoluteExistingDirectoryPathKind::class) val path: String,
                       val name: String? = null)

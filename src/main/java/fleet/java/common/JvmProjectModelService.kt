/*
 * Exposes the JVM project model API as an RPC service entity whose identity is the protocol API's
 * name.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.Ident
import fleet.common.topology.ServiceEntity
import fleet.java.protocol.JvmProjectModelApi
import fleet.rpc.Rpc

@Rpc
@Ident(ident = "fleet.java.protocol.JvmProjectModelApi")
public interface JvmProjectModelService : JvmProjectModelApi, ServiceEntity<JvmProjectModelApi>

package fleet.java.common

import com.jetbrains.rhizomedb.Ident
import fleet.common.topology.ServiceEntity
import fleet.java.protocol.JpsApi
import fleet.rpc.Rpc

/**
 * The identifier is the protocol interface name, not this interface's own name.
 */
@Ident("fleet.java.protocol.JpsApi")
@Rpc
interface JpsService : ServiceEntity<JpsApi>, JpsApi

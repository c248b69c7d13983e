// Stand-in for the platform's shared notifications.
package fleet.common.notifications

import com.jetbrains.rhizomedb.noEntityState
import fleet.kernel.SharedEntity
import fleet.util.UID

interface SharedNotificationEntity : SharedEntity {
  var time: Long
    get() = noEntityState()
    set(value) = noEntityState()
}

fun initSharedNotification(notification: SharedNotificationEntity) {
  notification.uid = UID.random()
  notification.time = System.currentTimeMillis()
}

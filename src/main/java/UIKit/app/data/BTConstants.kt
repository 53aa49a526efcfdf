/*
 * UUID strings for one service and three characteristics, all sharing the same trailing segments.
 */
package UIKit.app.data

object BTConstants {
    val serviceUUID          = "e73091e0-45e9-f9aa-514b-fa5349b08e50"
    val charNotifyUUID       = "00001234-45e9-f9aa-514b-fa5349b08e50"
    val charControlUUID      = "00002345-45e9-f9aa-514b-fa5349b08e50"
    val charJustSecuredUUID  = "00004545-45e9-f9aa-514b-fa5349b08e50"
}

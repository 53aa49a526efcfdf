/*
 * A data class for a phone notification's text fields. The icons are declared in the body, so the
 * generated equals, hashCode and copy ignore them. toString shows only the app name and time.
 */
package UIKit.interfaces

import UIKit.app.tech.ImageData

data class EvsPhoneNotification (
    var message: String = "",
    var title: String = "",
    var subTitle: String = "",
    var appName: String = "",
    var time: String = ""
){

    var smallIcon : ImageData? = null
    var largeIcon : ImageData? = null

    override fun toString(): String {
        return "EvsPhoneNotification: $appName $time"
    }
}

/*
 * Top-level properties for the platform name and a build description. The description joins the
 * Kotlin version with the technician's build description, read from the SDK instance cast to
 * EvsApp.
 */
package UIKit.interfaces

import UIKit.app.EvsApp
import UIKit.app.global.sdkInstance

val platformName: String
    get(){
        return "android"
    }
val buildDescription: String get(){
    var buildDesc = "KotlinVersion: ${KotlinVersion.CURRENT}"
    buildDesc += " java - is debug build? : ${(sdkInstance as EvsApp).technician.getBuildDescription()}"
    return buildDesc
}

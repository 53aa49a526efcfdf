/*
 * Describes a release by version number and flags; color stays null until metadata is assigned.
 */
package UIKit.app.tech

class OtaVersion(val version: Int, var releaseDate: String = "", val required: Boolean = false, val formal: Boolean = false) {

    var color: OtaMetaData? = null
}

/*
 * Holds raw font bytes alongside a maximum height and an Int-keyed character width map.
 */
package UIKit.app.tech

data class FontData(
    var data: ByteArray,
    var max_height: Int = 0,
    var char_width: HashMap<Int, Int> = HashMap()
) {

}

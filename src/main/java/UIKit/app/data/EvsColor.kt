/*
 * Named colours as packed ARGB ints, with alpha in the top byte and fully opaque for every entry.
 */
package UIKit.app.data

enum class EvsColor(val rgba: Int) {
  White(0xFFFFFFFF.toInt()),
  Black(0xFF000000.toInt()),
  Green(0xFF00FF00.toInt()),
  Red(0xFFFF0000.toInt()),
  Blue(0xFF0000FF.toInt()),
  Cyan(0xFF00FFFF.toInt()),
  Magenta(0xFFFF00FF.toInt()),
  Yellow(0xFFFFFF00.toInt()),
  Purple(0xFF800080.toInt()),
  Orange(0xFFFFCC00.toInt()),
}

/*
 * Short, long and double actions, tagged with integer codes 0 to 2.
 */
package UIKit.app.data

enum class ControllerAction(val rawValue: Int) {
    action_short(0),
    action_long(1),
    action_double(2)
}
